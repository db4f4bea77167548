package kd.eafc.common.dto.tree;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * One tab of one business type in a tree-tab workspace: the tab key, the business number, a
 * unique name such as "PZ_TAB2", the bill form whose list the tab shows, the list's filters and
 * the list controls shown or hidden on that tab.
 */
public class TidyMenuTreeCategoryDto {

    private final String name;
    private final String busNum;
    private final String tabKey;
    private final String billEntityId;
    private final QFilter[] qfilter;
    private final Set<String> showKeys;
    private final Set<String> hideKeys;

    public TidyMenuTreeCategoryDto(String name, String busNum, String tabKey, String billEntityId,
                                   QFilter[] qfilter, Set<String> showKeys, Set<String> hideKeys) {
        this.name = name;
        this.busNum = busNum;
        this.tabKey = tabKey;
        this.billEntityId = billEntityId;
        this.qfilter = qfilter == null ? new QFilter[0] : qfilter;
        this.showKeys = showKeys == null ? new LinkedHashSet<>() : showKeys;
        this.hideKeys = hideKeys == null ? new LinkedHashSet<>() : hideKeys;
    }

    public String getName() {
        return name;
    }

    public String getBusNum() {
        return busNum;
    }

    public String getTabKey() {
        return tabKey;
    }

    public String getBillEntityId() {
        return billEntityId;
    }

    public QFilter[] getQfilter() {
        return qfilter;
    }

    /**
     * The controls to hide ("retHide") and to show ("retShow") on this tab; both keys are always
     * present, each with a copy of its set.
     */
    public Map<String, Set<String>> currentControlShow() {
        Map<String, Set<String>> ret = new HashMap<>(2);
        ret.put("retHide", new LinkedHashSet<>(hideKeys));
        ret.put("retShow", new LinkedHashSet<>(showKeys));
        return ret;
    }
}
