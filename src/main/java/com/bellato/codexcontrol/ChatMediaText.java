/*
 * Recognizes image and video files by extension and pulls media paths out of chat text, either
 * from free-form absolute video paths or from lines that follow an upload marker. Both extraction
 * methods rely on extensionOf, which lower-cases the last extension, and keep results in
 * first-seen order without duplicates. trimPathEdge cleans regex matches, and
 * stripComputerPathLines removes the marker lines so the rest of the text can be shown without the
 * paths.
 */
package com.bellato.codexcontrol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChatMediaText {

    private static final String UPLOAD_PATH_MARKER = "电脑路径：";

    private static final Set<String> IMAGE_EXTENSIONS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(".png", ".jpg", ".jpeg", ".webp", ".gif")));

    private static final Set<String> VIDEO_EXTENSIONS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(".mp4", ".mov", ".m4v", ".webm", ".avi", ".mkv")));

    /**
     * Matches [label](url) with a 1 to 160 character label free of ] and newlines, and an http or
     * https scheme followed by 4 to 600 non-space characters; label and URL are groups 1 and 2.
     */
    public static final Pattern MARKDOWN_LINK = Pattern.compile(
            "\\[([^\\]\\n]{1,160})\\]\\((https?://[^\\s)]{4,600})\\)");

    public static final Pattern VIDEO_PATH = Pattern.compile(
            "(?i)(?<path>(?<![\\w/])(?:[A-Za-z]:[\\\\/]|/(?:Users|Volumes|var|tmp|private/tmp)/|file:///)"
                    + "[^\\s\\]\\)'\"<>`|]{0,400}?\\.(?:mp4|mov|webm))");

    private ChatMediaText() {
    }

    public static boolean isImageName(String fileName) {
        return IMAGE_EXTENSIONS.contains(extensionOf(fileName));
    }

    public static boolean isVideoName(String fileName) {
        return VIDEO_EXTENSIONS.contains(extensionOf(fileName));
    }

    /**
     * A dot at or before the last slash or backslash belongs to a directory, so "dir.v1/file"
     * yields "" while "Clip.MP4" yields ".mp4".
     */
    public static String extensionOf(String fileName) {
        String value = fileName == null ? "" : fileName.trim();
        int dotIndex = value.lastIndexOf('.');
        int slashIndex = Math.max(value.lastIndexOf('/'), value.lastIndexOf('\\'));
        if (dotIndex < 0 || dotIndex <= slashIndex) {
            return "";
        }
        return value.substring(dotIndex).toLowerCase(Locale.US);
    }

    /**
     * Backslashes are normalized first so Windows paths split too: "C:\a\b.png" gives "b.png".
     */
    public static String fileNameOf(String rawPath) {
        String value = rawPath == null ? "" : rawPath.replace('\\', '/');
        int slashIndex = value.lastIndexOf('/');
        return slashIndex >= 0 ? value.substring(slashIndex + 1) : value;
    }

    // Drops a file:// scheme, collapses leading slashes and removes trailing punctuation picked up from prose.
    public static String trimPathEdge(String value) {
        String text = value == null ? "" : value.trim();
        if (text.startsWith("file:///")) {
            text = text.substring("file://".length());
        } else if (text.startsWith("file://")) {
            text = text.substring("file://".length());
        }
        while (text.startsWith("//")) {
            text = text.substring(1);
        }
        while (text.length() > 0
                && ".,;:，。；：、)】]}'\">".indexOf(text.charAt(text.length() - 1)) >= 0) {
            text = text.substring(0, text.length() - 1);
        }
        return text.trim();
    }

    /**
     * The extension decides first; the flag only picks the fallback, so "a.mp4" maps to video/mp4
     * only when video is true.
     */
    public static String mimeForMediaName(String fileName, boolean video) {
        String extension = extensionOf(fileName);
        if (".mov".equals(extension)) {
            return "video/quicktime";
        }
        if (".webm".equals(extension)) {
            return "video/webm";
        }
        if (".m4v".equals(extension)) {
            return "video/x-m4v";
        }
        if (".avi".equals(extension)) {
            return "video/x-msvideo";
        }
        if (".mkv".equals(extension)) {
            return "video/x-matroska";
        }
        if (".png".equals(extension)) {
            return "image/png";
        }
        if (".webp".equals(extension)) {
            return "image/webp";
        }
        if (".gif".equals(extension)) {
            return "image/gif";
        }
        if (".jpg".equals(extension) || ".jpeg".equals(extension)) {
            return "image/jpeg";
        }
        return video ? "video/mp4" : "application/octet-stream";
    }

    public static List<String> videoPathsInText(String value) {
        List<String> results = new ArrayList<>();
        if (value == null || value.length() == 0) {
            return results;
        }
        Set<String> seen = new LinkedHashSet<>();
        Matcher matcher = VIDEO_PATH.matcher(value);
        while (matcher.find()) {
            String path = trimPathEdge(matcher.group("path"));
            // The regex cannot return .m4v, .avi or .mkv, and isVideoName rechecks the trimmed
            // path; the set skips repeats.
            if (path.length() == 0 || !isVideoName(path) || !seen.add(path)) {
                continue;
            }
            results.add(path);
        }
        return results;
    }

    // Collects the media paths that follow each upload marker, up to the end of that line.
    public static List<String> uploadedPathsInText(String value) {
        List<String> results = new ArrayList<>();
        if (value == null || value.length() == 0) {
            return results;
        }
        Set<String> seen = new LinkedHashSet<>();
        int markerIndex = value.indexOf(UPLOAD_PATH_MARKER);
        while (markerIndex >= 0) {
            // The next search starts at the line end, so a second marker on the same line stays
            // inside the first path instead of becoming its own entry.
            int start = markerIndex + UPLOAD_PATH_MARKER.length();
            int end = start;
            while (end < value.length() && value.charAt(end) != '\n' && value.charAt(end) != '\r') {
                end++;
            }
            String path = value.substring(start, end).trim();
            if (path.length() > 0 && (isImageName(path) || isVideoName(path)) && seen.add(path)) {
                results.add(path);
            }
            markerIndex = value.indexOf(UPLOAD_PATH_MARKER, end);
        }
        return results;
    }

    public static String stripComputerPathLines(String value) {
        String text = value == null ? "" : value;
        if (text.indexOf(UPLOAD_PATH_MARKER) < 0) {
            return text.trim();
        }
        StringBuilder builder = new StringBuilder();
        int start = 0;
        // Using <= visits the empty segment after a trailing newline.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            String line = end < 0 ? text.substring(start) : text.substring(start, end);
            // Dropping a trailing \r lets CRLF text be rebuilt with plain \n separators.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (!line.trim().startsWith(UPLOAD_PATH_MARKER)) {
                // The separator goes before each kept line except the first, so dropped lines
                // leave no blank gaps.
                if (builder.length() > 0) {
                    builder.append('\n');
                }
                builder.append(line);
            }
            if (end < 0) {
                break;
            }
            start = end + 1;
        }
        // A marker left mid-line cuts off everything after it.
        String stripped = builder.toString();
        int markerIndex = stripped.indexOf(UPLOAD_PATH_MARKER);
        return (markerIndex >= 0 ? stripped.substring(0, markerIndex) : stripped).trim();
    }
}
