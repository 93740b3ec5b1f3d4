package com.vmware.dr.ui.tools.utilities.example;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import com.vmware.dr.ui.tools.utilities.AsyncCollection;
import com.vmware.dr.ui.tools.utilities.ExecuteAll;
import com.vmware.dr.ui.tools.utilities.ExecutorUtils;
import com.vmware.dr.ui.tools.utilities.FolderIterator;
import com.vmware.dr.ui.tools.utilities.threadcontexthelpers.LogContextSetter;

/**
 * Example of a caller: counts the lines of every file below a folder, one task a file on the shared executor, and
 * prints each result as it streams in, with the "request" log context value the task saw on its pool thread.
 */
public class LineCountExample {

   /**
    * Counts the lines of one file and reads the "request" value from the MDC of the thread it runs on.
    */
   private static class CountLines implements Callable<String> {

      CountLines(File file) {
         _file = file;
      }

      @Override
      public String call() throws Exception {
         return _file + ": " + Files.readAllLines(_file.toPath()).size() + " lines, request="
               + LogContextSetter.get("request");
      }

      @Override
      public String toString() {
         return _file.toString();
      }

      private final File _file;
   }

   /**
    * @param args the folder to walk
    */
   public static void main(String[] args) throws Exception {
      final String folder = args.length > 0 ? args[0] : ".";
      try {
         final List<CountLines> tasks = new ArrayList<>();
         for (FolderIterator files = new FolderIterator(folder, true); files.hasNext();) {
            tasks.add(new CountLines(files.next()));
         }

         final AsyncCollection<ExecuteAll.Result<?>> results = LogContextSetter.withLogContext(
               () -> new ExecuteAll(ExecutorUtils.getExecutor()).submit(tasks), "request", "count-lines:" + folder)
               .call();

         for (ExecuteAll.Result<?> result : results) {
            System.out.println(result.completedWithError() ? result.task + ": error " + result.error : result.result);
         }
      } catch (IllegalArgumentException e) {
         System.err.println("Error: " + e);
         System.exit(1);
      }
   }
}
