package com.evrebex.portal.data.app.cloud.domain;

import com.evrebex.portal.data.BaseData;

import java.util.List;

/**
 * A file kept in the cloud (the answer to an upload), or, as the answer to a file list, the
 * files of a catalog in list.
 */
public class CloudFiles extends BaseData {
    private String id;
    private Metadata metadata;
    public List<CloudFiles> list;

    public String getId() {
        return id;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public static class Metadata {
        private String catalog;

        public String getCatalog() {
            return catalog;
        }
    }
}
