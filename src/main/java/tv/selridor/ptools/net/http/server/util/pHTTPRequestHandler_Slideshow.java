/*
 * Builds a self-contained HTML page that steps through the pictures of one folder. handle lists
 * the folder, keeps the visible regular files whose guessed type is an image, sorts them and
 * embeds their URL-encoded names in a script array. The browser then loads each picture by that
 * relative name, which resolves to the folder because the page stands in place of one of its
 * files.
 */
package tv.selridor.ptools.net.http.server.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.string.pStringResolver_Properties;

/**
 * A slideshow page of the pictures of a folder: one picture at a time, the next one on a click
 * or the arrow keys. The page is served in place of a file of that folder, so it names the
 * pictures by their bare (encoded) names.
 */
public class pHTTPRequestHandler_Slideshow {
    private static final pHTTPRequestHandler_Slideshow DEFAULT_INSTANCE = new pHTTPRequestHandler_Slideshow();

    public static pHTTPRequestHandler_Slideshow getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * The slideshow of the pictures beside p_file (a file of the folder shown), titled p_title,
     * else by the request's "title" parameter, else by the folder's name; 404 when the folder
     * holds no picture.
     */
    public pHTTPMessage_Response handle(String p_title, File p_file, pHTTPMessage_Request p_request) {
        File i_folder = p_file.isDirectory() ? p_file : p_file.getParentFile();
        // listFiles gives null for a folder that cannot be read, which ends in the 404 below just
        // like an empty folder.
        File[] i_files = (i_folder != null) ? i_folder.listFiles() : null;
        ArrayList<String> i_names = new ArrayList<String>();
        if (i_files != null) {
            Arrays.sort(i_files);
            for (File i_file : i_files) {
                // A null default makes files of unknown type drop out instead of being counted as
                // pictures.
                String i_type = pHTTPRequestHandler_FileResponse.getMimeType(i_file, null);
                if (i_file.isFile() && !i_file.isHidden() && i_type != null && i_type.startsWith("image/")) {
                    i_names.add(i_file.getName());
                }
            }
        }
        if (i_names.isEmpty()) {
            return new pHTTPMessage_Response(pHTTPMessage_Response.RESPONSE_404);
        }
        // The folder is known to be non-null here, since a picture was found in it.
        String i_title = (p_title != null) ? p_title : (p_request != null) ? p_request.getQueryParameter("title", i_folder.getName()) : i_folder.getName();
        StringBuilder i_page = new StringBuilder(1024 + 64 * i_names.size());
        i_page.append("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>").append(pStringResolver_Properties.escape(i_title)).append("</title>\n");
        i_page.append("<style>body{margin:0;background:#000;color:#ccc;font-family:sans-serif}img{display:block;max-width:100vw;max-height:94vh;margin:auto}p{text-align:center;margin:4px}</style>\n");
        i_page.append("</head><body><img id=\"i\" alt=\"\"><p id=\"t\"></p>\n<script>\nvar m_files=[");
        for (int i = 0; i < i_names.size(); i++) {
            // The encoder writes a space as "+", which a URL path would take literally, so it is
            // turned into "%20".
            i_page.append((i > 0) ? ",\"" : "\"").append(pURLEncoder.encode(i_names.get(i), StandardCharsets.UTF_8).replace("+", "%20")).append('"');
        }
        // The modulo wraps both ways: with 5 pictures, show(-1) gives (-1+5)%5 = 4, the last one,
        // and show(5) gives 0.
        i_page.append("];\nvar m_pos=0;\nfunction show(p){m_pos=(p+m_files.length)%m_files.length;document.getElementById('i').src=m_files[m_pos];");
        i_page.append("document.getElementById('t').textContent=(m_pos+1)+' / '+m_files.length;}\n");
        i_page.append("document.getElementById('i').onclick=function(){show(m_pos+1);};\n");
        // The left arrow goes back; the right arrow and space go forward.
        i_page.append("document.onkeydown=function(e){if(e.keyCode==37)show(m_pos-1);else if(e.keyCode==39||e.keyCode==32)show(m_pos+1);};\nshow(0);\n</script></body></html>\n");
        // The page is built afresh for each call, so it carries no modification time (0).
        return pHTTPRequestHandler_TextResponse.handle(p_request, "text/html; charset=\"UTF-8\"", i_page.toString(), 0L);
    }

}
