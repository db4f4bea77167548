/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.dataentity.metadata;

/**
 * A property of a data entity type.
 */
public interface IDataEntityProperty {
    String getName();
}
