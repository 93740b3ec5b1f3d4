/*
 * Tests FolderIterator over a temporary tree holding a.txt and sub/b.log. It covers flat and
 * recursive listing, a file filter, a symbolic link loop, and the errors for a path that is not a
 * folder and for reading past the end.
 */
package com.vmware.dr.ui.tools.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FolderIteratorTest {

   @TempDir
   Path _root;

   @BeforeEach
   void createFiles() throws Exception {
      Files.writeString(_root.resolve("a.txt"), "a");
      Files.createDirectory(_root.resolve("sub"));
      Files.writeString(_root.resolve("sub/b.log"), "b");
   }

   private static List<String> names(FolderIterator files) {
      final List<String> names = new ArrayList<>();
      // Collects only file names, in the order the iterator returns them.
      files.forEachRemaining(file -> names.add(file.getName()));
      return names;
   }

   @Test
   void listsFilesRecursivelyOrNotAndFiltered() {
      // A flat listing gives only a.txt, because the folder sub itself is not returned as an item.
      assertEquals(List.of("a.txt"), names(new FolderIterator(_root.toString(), false)));
      // The test does not fix the recursive order, so the names are sorted before comparing.
      assertEquals(List.of("a.txt", "b.log"), names(new FolderIterator(_root.toString(), true)).stream().sorted().toList());
      assertEquals(List.of("b.log"), names(new FolderIterator(_root.toString(), f -> f.getName().endsWith(".log"), true)));
   }

   @Test
   void aLinkLoopListsEachFileOnce() throws Exception {
      // sub/loop points back at the root, and the recursive walk must still end and list each file
      // once.
      Files.createSymbolicLink(_root.resolve("sub/loop"), _root);
      assertEquals(List.of("a.txt", "b.log"), names(new FolderIterator(_root.toString(), true)).stream().sorted().toList());
   }

   @Test
   void errorPaths() {
      final File file = _root.resolve("a.txt").toFile();
      // A path to a file rather than a folder is rejected when the iterator is built.
      assertThrows(IllegalArgumentException.class, () -> new FolderIterator(file.getPath(), true));

      final FolderIterator files = new FolderIterator(_root.toString(), false);
      // The flat root holds a single file, so the second next finds nothing left.
      files.next();
      assertThrows(NoSuchElementException.class, files::next);
   }
}
