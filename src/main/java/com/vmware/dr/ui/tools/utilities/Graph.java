/*
 * Keeps a directed graph of distinct non-null values, with each value mapped to one Node holding
 * its outgoing edges keyed by target value. Some nodes are marked as roots. purge walks
 * breadth-first from the roots with IteratorImpl and drops every node that no root reaches. Public
 * methods change and read the graph under one lock and return value sets rather than Nodes.
 */
package com.vmware.dr.ui.tools.utilities;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;

public class Graph<T> {
    private class Node {
        private final T _value;
        /**
         * Keyed by the target value, so a second edge to the same value is ignored and
         * addNeighbour returns false.
         */
        private final Map<T, Node> _neighbourByValue = new HashMap<T, Node>();

        Node(T value) {
            if (value == null) {
                throw new IllegalArgumentException("value");
            }
            _value = value;
        }

        public T getValue() {
            return _value;
        }

        public Collection<Node> getNeighbours() {
            return Collections.unmodifiableCollection(_neighbourByValue.values());
        }

        boolean addNeighbour(Node node) {
            if (node == null) {
                throw new IllegalArgumentException("node");
            }
            if (_neighbourByValue.containsKey(node._value)) {
                return false;
            }
            _neighbourByValue.put(node._value, node);
            return true;
        }

        /**
         * Removes through the values view. Node does not override equals, so this matches by
         * identity, and at most one entry can match.
         */
        boolean removeNeighbour(Node n) {
            return _neighbourByValue.values().remove(n);
        }
    }

    private class IteratorImpl implements Iterator<Node> {

        /**
         * Identity-based, since each value has exactly one Node object.
         */
        private final Set<Node> _visited = Collections.newSetFromMap(new IdentityHashMap<Node, Boolean>());
        private final Queue<Node> _toVisit = new LinkedList<Node>();

        /**
         * Starts from the roots in HashSet order, so the order between roots is not defined.
         */
        IteratorImpl() {
            _toVisit.addAll(_roots);
        }

        @Override
        public boolean hasNext() {
            Node node = null;
            // A node can be queued several times when several visited nodes point to it; those
            // repeats are dropped from the head here.
            while ((node = _toVisit.peek()) != null && _visited.contains(node)) {
                _toVisit.poll();
            }
            return !_toVisit.isEmpty();
        }

        @Override
        public Node next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            Node node = _toVisit.poll();
            // Neighbours are queued before the node is marked visited. Cycles still end: with
            // roots {A} and edges A→B, B→A, the walk returns A and then B, after which the
            // re-queued A is skipped and hasNext is false.
            _toVisit.addAll(node.getNeighbours());
            _visited.add(node);
            return node;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Roots are Node objects, so a root stays in this set only while its node exists in
     * _nodeByValue; removeNode clears both.
     */
    private final Set<Node> _roots = new HashSet<Node>();
    /**
     * A value is in the graph exactly when it has an entry here.
     */
    private final Map<T, Node> _nodeByValue = new HashMap<T, Node>();
    private final Object _lock = new Object();

    public void addRoot(T value) {
        if (value == null) {
            throw new IllegalArgumentException("value");
        }
        synchronized (_lock) {
            Node node = _nodeByValue.get(value);
            if (node == null) {
                node = new Node(value);
                _nodeByValue.put(value, node);
            }
            // Adding the same root twice has no further effect.
            _roots.add(node);
        }
    }

    /**
     * Deletes the node completely, with its edges, not just its root mark.
     */
    public void removeRoot(T value) {
        removeNode(value);
    }

    public final Set<T> getRoots() {
        synchronized (_lock) {
            if (_roots.isEmpty()) {
                // The empty case returns an immutable set; otherwise the caller gets a new mutable
                // copy.
                return Collections.emptySet();
            }
            Set<T> result = new HashSet<T>();
            for (Node root : _roots) {
                result.add(root.getValue());
            }
            return result;
        }
    }

    public void addNode(T value) {
        if (value == null) {
            throw new IllegalArgumentException("value");
        }
        synchronized (_lock) {
            Node node = _nodeByValue.get(value);
            if (node == null) {
                node = new Node(value);
                _nodeByValue.put(value, node);
            }
        }
    }

    public void removeNode(T value) {
        if (value == null) {
            throw new IllegalArgumentException("value");
        }
        synchronized (_lock) {
            // Outgoing edges leave with the node, and the loop removes every incoming edge, which
            // takes time proportional to the number of nodes.
            Node node = _nodeByValue.remove(value);
            if (node == null) {
                return;
            }
            _roots.remove(node);
            for (Node n : _nodeByValue.values()) {
                n.removeNeighbour(node);
            }
        }
    }

    /**
     * Missing endpoints are created as plain, non-root nodes. A self edge, from equal to to, is
     * allowed.
     */
    public void addNeighbour(T from, T to) {
        if (from == null) {
            throw new IllegalArgumentException("from");
        }
        if (to == null) {
            throw new IllegalArgumentException("to");
        }
        synchronized (_lock) {
            Node fromNode = _nodeByValue.get(from);
            if (fromNode == null) {
                fromNode = new Node(from);
                _nodeByValue.put(from, fromNode);
            }

            Node toNode = _nodeByValue.get(to);
            if (toNode == null) {
                toNode = new Node(to);
                _nodeByValue.put(to, toNode);
            }
            fromNode.addNeighbour(toNode);
        }
    }

    public void removeNeighbour(T from, T to) {
        if (from == null) {
            throw new IllegalArgumentException("from");
        }
        if (to == null) {
            throw new IllegalArgumentException("to");
        }
        // Unknown endpoints are ignored and no node is created.
        synchronized (_lock) {
            Node fromNode = _nodeByValue.get(from);
            if (fromNode == null) {
                return;
            }
            Node toNode = _nodeByValue.get(to);
            if (toNode == null) {
                return;
            }
            fromNode.removeNeighbour(toNode);
        }
    }

    /**
     * Returns only outgoing neighbours; an unknown value gives an empty set rather than an error.
     */
    public Set<T> getNeighbours(T value) {
        if (value == null) {
            throw new IllegalArgumentException("value");
        }
        synchronized (_lock) {
            Node node = _nodeByValue.get(value);
            if (node == null) {
                return Collections.emptySet();
            }
            Set<T> result = new HashSet<T>();
            for (Node neighbour: node.getNeighbours()) {
                result.add(neighbour.getValue());
            }
            return result;
        }
    }

        /**
         * Returns a copy taken under the lock, so later changes do not show through it.
         */
        public Set<T> getAll() {
            synchronized(_lock) {
                if (_nodeByValue.isEmpty()) {
                    return Collections.emptySet();
                }
                return Collections.unmodifiableSet(new HashSet<T>(_nodeByValue.keySet()));
            }
        }

        /**
         * With roots {A} and edges A→B, C→A, A and B stay and {C} is returned. With no roots,
         * every node is removed. No kept node can point to a removed one, or that node would have
         * been reached, so no edge is left dangling.
         */
        public Set<T> purge() {
        Set<T> reachable = new HashSet<T>();
        Set<T> unreachable = new HashSet<T>();

        synchronized (_lock) {
            unreachable.addAll(_nodeByValue.keySet());
            // Visit all nodes
            for (Iterator<Node> iter = new IteratorImpl(); iter.hasNext();) {
                Node node = iter.next();
                reachable.add(node.getValue());
            }
            _nodeByValue.keySet().retainAll(reachable);
        }
        // Computed outside the lock from local sets only.
        unreachable.removeAll(reachable);
        return unreachable;
    }

}
