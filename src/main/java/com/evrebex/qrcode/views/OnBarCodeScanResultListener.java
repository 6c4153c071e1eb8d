/*
 * Declares callbacks for a barcode scan: a decoded result with its bitmap, returning the result,
 * and launching a product query URL.
 */
package com.evrebex.qrcode.views;

import android.graphics.Bitmap;

import com.google.zxing.Result;

public interface OnBarCodeScanResultListener {
    void decodeSuccess(Result result, Bitmap barcode);

    void returnScanResult();

    void launchProductQuery(String url);
}
