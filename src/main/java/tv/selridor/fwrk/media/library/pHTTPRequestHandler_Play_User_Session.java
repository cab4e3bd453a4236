package tv.selridor.fwrk.media.library;

public class pHTTPRequestHandler_Play_User_Session {
}
