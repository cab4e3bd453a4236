/*
 * Probes the file's streams with ffmpeg, finds the first subtitle stream whose language tag
 * resolves to the same ISO code as the requested one, and passes its index to
 * pFileExtractSubtitlesByTrack.
 */
package tv.selridor.fwrk.swing.util.service;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.string.pString;

/**
 * Extracts the first subtitle track of a language from a media file into a subtitle file, with
 * ffmpeg.
 */
public class pFileExtractSubtitlesByLang {
    /**
     * A subtitle stream as ffmpeg lists it: "Stream #0:3(fre): Subtitle: ass" (index, language).
     */
    private static final Pattern PATTERN_STREAM = Pattern.compile("Stream #0:(\\d+)(?:\\[[^\\]]*\\])?\\(([^)]+)\\)[^:\\n]*: Subtitle:");

    private pFileExtractSubtitlesByLang() {
    }

    /**
     * Writes the first subtitle stream of p_file in the language p_lang ("fr", "fre", "fra" ...
     * name the same one) into p_output, as pFileExtractSubtitlesByTrack does.
     *
     * @return false when p_file has no subtitles in that language or ffmpeg failed.
     */
    public static boolean invoke(File p_file, File p_output, String p_lang) {
        // Both sides go through getLanguage(), so a stream tagged "fre" matches a request for "fr"
        // when pLocaleUtil maps both to one code; codes it cannot map are compared as given.
        final String i_lang = getLanguage(p_lang);
        final Matcher i_matcher = PATTERN_STREAM.matcher(pFFMPEGRunner.probe(p_file));
        while (i_matcher.find()) {
            if (i_lang.equalsIgnoreCase(getLanguage(i_matcher.group(2)))) {
                // Only the first matching stream is tried; its result is returned and later
                // streams in that language are not attempted.
                return pFileExtractSubtitlesByTrack.invoke(p_file, p_output, i_matcher.group(1));
            }
        }
        return false;
    }

    private static String getLanguage(String p_lang) {
        final String i_lang = pLocaleUtil.getDefaultInstance().getISOLanguage(p_lang);
        return pString.isValid(i_lang) ? i_lang : p_lang;
    }
}
