/*
 * Parses a CUE sheet and resolves the media file that each track refers to, collecting the
 * distinct existing files in order of first use. invoke() fills the result that getResult()
 * exposes, and find() falls back to a same-named file with another extension when the named one is
 * missing.
 */
package tv.selridor.fwrk.swing.util.service;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tv.selridor.fwrk.document.pMediaDocument;
import tv.selridor.fwrk.document.file.pCUESheetFileDocumentType;
import tv.selridor.fwrk.document.file.pMediaFileDocumentType;
import tv.selridor.fwrk.document.file.pPlaylistFileDocumentType;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * Turns a file that lists media files into that list: a CUE sheet gives the media files that
 * its tracks are in.
 */
public class pFileToMediaFilelist {
    private final File m_file;

    private List<File> m_result;

    private pFileToMediaFilelist(File p_file) {
        m_file = p_file;
    }

    public static pFileToMediaFilelist newInstance(File p_file) {
        return new pFileToMediaFilelist(p_file);
    }

    /**
     * @return true when the file lists media files that exist (then in getResult()).
     */
    public boolean invoke() {
        // Cleared first, so a failed call never leaves an earlier result behind.
        m_result = null;
        if (!pCUESheetFileDocumentType.getDefaultInstance().accept(m_file) || !m_file.isFile()) {
            return false;
        }
        try {
            final ArrayList<File> i_result = new ArrayList<File>();
            for (pMediaDocument i_track : pCUESheetFileDocumentType.parse(m_file)) {
                final File i_file = find((File) i_track.getObject());
                // Several tracks usually share one file; each file is kept once, where it first
                // appears.
                if (i_file != null && !i_result.contains(i_file)) {
                    i_result.add(i_file);
                }
            }
            if (i_result.isEmpty()) {
                return false;
            }
            m_result = i_result;
            return true;
        } catch (Exception ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("FileService", "Cannot read CUE sheet: ", m_file.getAbsolutePath(), ex);
            }
            return false;
        }
    }

    /**
     * The media files, or null when invoke() found none.
     */
    public List<File> getResult() {
        return m_result;
    }

    /**
     * p_file, or when it is missing the media file of its folder with the same name and another
     * extension (a sheet often names the file as it was before it was converted: "Album.wav" for
     * "Album.flac"); null when there is none.
     */
    private static File find(File p_file) {
        if (p_file.isFile()) {
            return p_file;
        }
        final String i_name = p_file.getName();
        final int i_dot = i_name.lastIndexOf('.');
        // The base keeps its dot: for "Album.wav" it is "Album.", so "Albums.flac" cannot match
        // it.
        final String i_base = (i_dot > 0 ? i_name.substring(0, i_dot) : i_name) + ".";
        final File i_folder = p_file.getParentFile();
        final String[] i_names = i_folder != null ? i_folder.list() : null;
        if (i_names != null) {
            for (String i_other : i_names) {
                // Matched ignoring case; the name must have exactly one extension after the base
                // ("Album.flac" yes, "Album.flac.cue" no), be a media file and not be a playlist.
                // The first such name in the folder listing wins.
                if (i_other.regionMatches(true, 0, i_base, 0, i_base.length()) && i_other.indexOf('.', i_base.length()) < 0
                        && pMediaFileDocumentType.getDefaultInstance().accept(i_folder, i_other)
                        && !pPlaylistFileDocumentType.getDefaultInstance().accept(i_folder, i_other)) {
                    return new File(i_folder, i_other);
                }
            }
        }
        return null;
    }
}
