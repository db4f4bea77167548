package kd.eafc.common.dto.tree;

import java.io.Serializable;

/**
 * What a tree-tab workspace remembers when the menu node is switched.
 */
public class TidyMenuSwitchCacheDto implements Serializable {

    private static final long serialVersionUID = 1L;
}
