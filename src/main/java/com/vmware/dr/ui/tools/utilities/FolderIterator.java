package com.vmware.dr.ui.tools.utilities;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.lang.NotImplementedException;

/**
 * Class that iterates files in the folders. It can recursively traverse
 * directories depending on the constructor parameters and it can filter
 * files based on the client's request.
 */
public class FolderIterator implements Iterator<File> {

    public interface Filter {
        boolean accept(File file);
    }

    private final Queue<File> _queue = new LinkedList<File>();
    private final Set<File> _traversed = new HashSet<File>();
    private final Filter _filter;
    private File _next = null;
    private final boolean _recursive;

    /**
     * path must name an existing directory, or expandDirectory throws IllegalArgumentException. A
     * null filter accepts every file.
     */
    public FolderIterator(String path, Filter filter, boolean recursive) {
        if (path == null) {
            throw new IllegalArgumentException("path");
        }
        _filter = filter;
        _recursive = recursive;
        final File root = new File(path);
        expandDirectory(root);
    }

    public FolderIterator(String path, boolean recursive) {
        this(path, null, recursive);
    }

    @Override
    public boolean hasNext() {
        // Walks breadth-first until one file passes the filter. When not recursive, subdirectories
        // are skipped entirely. Entries that are neither files nor directories are dropped.
        while (_next == null && !_queue.isEmpty()) {
            final File next = _queue.poll();

            if (next.isDirectory() && _recursive) {
                expandDirectory(next);
            } else if (next.isFile() && doFilter(next)) {
                _next = next;
            }
        }

        return _next != null;
    }

    @Override
    public File next() {
        // next() works without a prior hasNext() call, and repeated hasNext() calls never skip an
        // element.
        if (_next == null && !hasNext()) {
            throw new NoSuchElementException();
        }
        final File next = _next;
        _next = null;
        return next;
    }

    @Override
    public void remove() {
        throw new NotImplementedException();
    }

    private boolean doFilter(File file) {
        return _filter == null || _filter.accept(file);
    }

    private void expandDirectory(File dir) {
        if (dir == null || !dir.isDirectory()) {
            throw new IllegalArgumentException("dir");
        }

        // Each directory is expanded at most once, keyed by its canonical file, so a directory
        // reached again through a link is not expanded again.
        File key = dir;
        try {
            key = dir.getCanonicalFile();
        } catch (IOException e) {
            // not resolvable: keyed by the file as given
        }
        if (_traversed.add(key)) {
            final File[] files = dir.listFiles();
            // listFiles returns null on an I/O error, so such a directory is treated as empty.
            if (files != null) {
                _queue.addAll(Arrays.asList(files));
            }
        }
    }

}
