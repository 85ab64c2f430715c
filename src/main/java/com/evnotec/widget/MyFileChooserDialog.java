/*
 * Browses the file system in a list dialog whose arguments Builder fills: onCreateDialog picks the
 * start folder and builds the list, load refills it for the current folder, and onPick either
 * opens a folder or reports a file. The entries list and the adapter are filled side by side, so a
 * clicked row position indexes the File behind it. The hosting context must implement
 * FileSelectionListener. On a file pick it gets onFileSelection, and then onFileChooserDismissed
 * from onDismiss, which runs on every dismissal, cancel included.
 */
package com.evnotec.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Folder and file browser: lists ".." and the subfolders and matching files of the current folder;
 * a folder opens, a file is reported to the hosting activity (a FileSelectionListener).
 */
public class MyFileChooserDialog extends DialogFragment {

    private static final String UP = "..";

    private File folder;
    /**
     * Kept parallel to the adapter rows: entry i is the File shown as row i, with the parent
     * folder first when there is one.
     */
    private final List<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private FileSelectionListener listener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must implement FileSelectionListener, or this cast throws ClassCastException.
        listener = (FileSelectionListener) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        folder = new File(requireArguments().getString("initialPath"));
        // start from the nearest folder that exists
        while (folder.getParentFile() != null && !folder.isDirectory()) {
            folder = folder.getParentFile();
        }
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1);
        ListView list = new ListView(requireContext());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> onPick(entries.get(position)));
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(folder.getAbsolutePath())
                .setView(list)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The first fill runs while getDialog() is still null, so load skips its title update and
        // the builder's title stands.
        load();
        return dialog;
    }

    private void onPick(File file) {
        // A folder replaces the current one and the same dialog is refilled. The ".." entry is a
        // folder too, so picking it moves up one level.
        if (file.isDirectory()) {
            folder = file;
            load();
        } else {
            // Report first, then dismiss. Dismissing leads to onDismiss, so the listener sees
            // onFileSelection before onFileChooserDismissed.
            listener.onFileSelection(this, file);
            dismiss();
        }
    }

    private void load() {
        // Both lists are cleared together to keep row positions and entries aligned.
        entries.clear();
        adapter.clear();
        if (folder.getParentFile() != null) {
            entries.add(folder.getParentFile());
            adapter.add(UP);
        }
        File[] files = folder.listFiles();
        if (files != null) {
            // Files sort by path name, so folders and files are mixed in one name order rather
            // than grouped.
            Arrays.sort(files);
            for (File f : files) {
                // Subfolders are always listed so the user can open them; files must pass accepts.
                // A trailing "/" marks folders in the row text.
                if (f.isDirectory() || accepts(f.getName())) {
                    entries.add(f);
                    adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
                }
            }
        }
        if (getDialog() != null) {
            getDialog().setTitle(folder.getAbsolutePath());
        }
    }

    /** By the extension filter when given, else by mime type. */
    private boolean accepts(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        // A non-empty extension list takes precedence, and the mime type is then ignored. Matching
        // is a case-insensitive suffix test, so "jpg" matches "photo.JPG" and also "notajpg".
        String[] extensions = requireArguments().getStringArray("extensions");
        if (extensions != null && extensions.length > 0) {
            for (String ext : extensions) {
                if (lower.endsWith(ext.toLowerCase(Locale.ROOT))) {
                    return true;
                }
            }
            return false;
        }
        String mime = requireArguments().getString("mimeType", "*/*");
        // The extension is the text after the last dot. With no dot, lastIndexOf gives -1 and the
        // whole lowercased name is looked up.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(lower.substring(lower.lastIndexOf('.') + 1));
        return mime.equals("*/*") || (type != null && type.startsWith(mime.replace("*", "")));
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onFileChooserDismissed(this);
        }
    }

    public static class Builder {
        /**
         * Becomes the fragment's arguments in show. The dialog reads back the keys "initialPath",
         * "mimeType" and "extensions", and show uses "tag".
         */
        private final Bundle args = new Bundle();

        /** The activity gets the callbacks. */
        public <A extends FragmentActivity & FileSelectionListener> Builder(@NonNull A context) {
        }

        public Builder initialPath(String path) {
            args.putString("initialPath", path);
            return this;
        }

        public Builder mimeType(String mimeType) {
            args.putString("mimeType", mimeType);
            return this;
        }

        public Builder extensionsFilter(String... extensions) {
            args.putStringArray("extensions", extensions);
            return this;
        }

        public Builder tag(String tag) {
            args.putString("tag", tag);
            return this;
        }

        public MyFileChooserDialog show(FragmentActivity activity) {
            MyFileChooserDialog dialog = new MyFileChooserDialog();
            dialog.setArguments(args);
            // The "tag" argument, null when unset, becomes the fragment tag.
            dialog.show(activity.getSupportFragmentManager(), args.getString("tag"));
            return dialog;
        }
    }

    public interface FileSelectionListener {
        void onFileSelection(@NonNull MyFileChooserDialog dialog, @NonNull File file);

        void onFileChooserDismissed(@NonNull MyFileChooserDialog dialog);
    }
}
