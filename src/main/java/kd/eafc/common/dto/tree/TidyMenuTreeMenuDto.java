package kd.eafc.common.dto.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One node of a left menu tree built from the category scheme; kept serialised in the page cache
 * together with its children.
 */
public class TidyMenuTreeMenuDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Id of the category row the node stands for. */
    private String id;
    private String title;
    /** Category type, e.g. eafc_business_type, eafc_archive_type or eafc_category. */
    private String busType;
    /** Business number, e.g. PZ. */
    private String busNum;
    /** Id of the business type. */
    private Long busId;
    private List<TidyMenuTreeMenuDto> children;

    /**
     * @param code the category code of the row; nothing reads it, so it is not kept
     */
    public TidyMenuTreeMenuDto(String id, String code) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBusType() {
        return busType;
    }

    public void setBusType(String busType) {
        this.busType = busType;
    }

    public String getBusNum() {
        return busNum;
    }

    public void setBusNum(String busNum) {
        this.busNum = busNum;
    }

    public Long getBusId() {
        return busId;
    }

    public void setBusId(Long busId) {
        this.busId = busId;
    }

    /**
     * The child nodes, or null when the node has none.
     */
    public List<TidyMenuTreeMenuDto> getChildren() {
        return children;
    }

    public void addChild(TidyMenuTreeMenuDto child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }
}
