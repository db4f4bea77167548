package kd.eafc.common.plugin;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Common base of the archive list plug-ins.
 */
public abstract class AbstractCommonListPlugin extends AbstractListPlugin {
}
