/*
 * Stand-in of a tree view: its nodes, the focused node (as the client state map with id, text,
 * parentid and isParent) and its click listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {

    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private final List<TreeNode> roots = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public void addNode(TreeNode node) {
        roots.add(node);
    }

    /** Expands the node on the client; the host shows nothing. */
    public void showNode(String nodeId) {
    }

    public TreeNode getNode(String nodeId) {
        for (TreeNode root : roots) {
            TreeNode found = root.getTreeNode(nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void focusNode(TreeNode node) {
        TreeNode known = getNode(node.getId());
        TreeNode focused = known == null ? node : known;
        Map<String, Object> state = new HashMap<>();
        state.put("id", focused.getId());
        state.put("text", focused.getText());
        state.put("parentid", focused.getParentid());
        state.put("isParent", focused.getIsParent());
        treeState.focusNode = state;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** A click on the node: it gets the focus, then the listeners are told; false when one cancels. */
    public boolean treeNodeClick(String parentId, String nodeId) {
        TreeNode node = getNode(nodeId);
        focusNode(node == null ? new TreeNode(parentId, nodeId, null) : node);
        TreeNodeEvent event = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener listener : listeners) {
            listener.treeNodeClick(event);
        }
        return !event.isCancel();
    }

    public static class TreeState {

        private Map<String, Object> focusNode;

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }
    }
}
