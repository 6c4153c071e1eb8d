// Stand-in server's upgrade, files, health care, ads and portal endpoints: placeholder until helper "sdk"'s file replaces it.
package com.evrebex.stub.server;

public class SdkEndpoints {

    static void register(CloudServer server) {
    }
}
