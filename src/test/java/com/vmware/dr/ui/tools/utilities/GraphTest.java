/*
 * Checks Graph: its roots and neighbour sets, that removeNode drops a node from every neighbour
 * set, and that purge removes and returns the nodes not reachable from a root.
 */
package com.vmware.dr.ui.tools.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.junit.jupiter.api.Test;

class GraphTest {

   @Test
   void removeNodeAndPurgeKeepOnlyWhatTheRootsReach() {
      final Graph<String> graph = new Graph<>();
      graph.addRoot("root");
      graph.addNeighbour("root", "a");
      graph.addNeighbour("a", "b");
      graph.addNeighbour("stray", "b");
      assertEquals(Set.of("root"), graph.getRoots());
      assertEquals(Set.of("b"), graph.getNeighbours("a"));

      // Removing b empties the neighbour sets of both a and stray.
      graph.removeNode("b");
      assertEquals(Set.of(), graph.getNeighbours("a"));
      assertEquals(Set.of(), graph.getNeighbours("stray"));

      graph.addNeighbour("a", "c");
      graph.addNode("orphan");
      // stray and orphan cannot be reached from root, while root, a and c stay.
      assertEquals(Set.of("stray", "orphan"), graph.purge());
      final Set<String> all = graph.getAll();
      // getAll returned a snapshot, so a node added later does not show up in it.
      graph.addNode("late");
      assertEquals(Set.of("root", "a", "c"), all);
   }
}
