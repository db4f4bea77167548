/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.stub.form.FormRuntime;

/** A tree; keeps its nodes and the focused node. */
public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final Set<String> shownNodeIds = new LinkedHashSet<>();
    private String focusNodeId;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        addOnce(clickListeners, listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        addOnce(queryListeners, listener);
    }

    /** Adds a node under its parent (by parent id) when the tree has it, else as a root. */
    public void addNode(TreeNode node) {
        TreeNode parent = node.getParentid() == null ? null : findNode(node.getParentid());
        List<TreeNode> siblings = nodes;
        if (parent != null) {
            if (parent.getChildren() == null) {
                parent.setChildren(new ArrayList<>());
            }
            siblings = parent.getChildren();
        }
        for (int i = 0; i < siblings.size(); i++) {
            if (siblings.get(i).getId().equals(node.getId())) {
                siblings.set(i, node);
                return;
            }
        }
        siblings.add(node);
    }

    /** Adds the nodes (nothing for null). */
    public void addNodes(List<TreeNode> treeNodes) {
        if (treeNodes == null) {
            return;
        }
        for (TreeNode node : treeNodes) {
            addNode(node);
        }
    }

    /** Replaces the node of the same id. */
    public void updateNode(TreeNode node) {
        addNode(node);
    }

    public void deleteAllNodes() {
        nodes.clear();
        focusNodeId = null;
    }

    public void setRootVisible(boolean rootVisible) {
    }

    public void showNode(String nodeId) {
        shownNodeIds.add(nodeId);
    }

    /** Expands a node: the query listeners are asked for its children. */
    public void expand(String nodeId) {
        shownNodeIds.add(nodeId);
        TreeNodeEvent evt = new TreeNodeEvent(this, nodeId);
        for (TreeNodeQueryListener l : new ArrayList<>(queryListeners)) {
            FormRuntime.call(view, () -> l.queryTreeNodeChildren(evt));
        }
    }

    public void focusNode(TreeNode node) {
        focusNodeId = node == null ? null : node.getId();
    }

    /** Clicks a node: it gets the focus and treeNodeClick is fired. */
    public void treeNodeClick(String parentId, String nodeId) {
        focusNodeId = nodeId;
        TreeNodeEvent evt = new TreeNodeEvent(this, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            FormRuntime.call(view, () -> l.treeNodeClick(evt));
        }
    }

    public TreeState getTreeState() {
        return new TreeState(focusNodeId, new ArrayList<>(shownNodeIds));
    }

    /** Stand-in: the root nodes. */
    public List<TreeNode> getNodes() {
        return nodes;
    }

    /** Stand-in: the node of an id anywhere in the tree, or null. */
    public TreeNode findNode(String nodeId) {
        return find(nodes, nodeId);
    }

    private static TreeNode find(List<TreeNode> list, String nodeId) {
        if (list == null) {
            return null;
        }
        for (TreeNode node : list) {
            if (nodeId.equals(node.getId())) {
                return node;
            }
            TreeNode found = find(node.getChildren(), nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The state of the tree as the client reports it. */
    public static class TreeState {
        private final String focusNodeId;
        private final List<String> expandedNodeIds;

        public TreeState(String focusNodeId, List<String> expandedNodeIds) {
            this.focusNodeId = focusNodeId;
            this.expandedNodeIds = expandedNodeIds;
        }

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public List<String> getExpandedNodeIds() {
            return expandedNodeIds;
        }
    }
}
