/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.metadata.dao;

import kd.bos.stub.meta.Metadata;

public class MetadataDao {

    /**
     * In the stand-in a metadata id is its number: the number itself when a metadata file carries it,
     * else null.
     */
    public static String getIdByNumber(String number, MetaCategory category) {
        return Metadata.raw(number) != null ? number : null;
    }
}
