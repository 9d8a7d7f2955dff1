/*
 * Converts between a stored link string and its kind. DROPBOX and GMAIL links are stored with the
 * constant's name as a prefix, and URL links are stored unchanged. getStdLink and getAddrLink
 * reverse this by testing the upper-cased input for those prefixes.
 */
package com.renlemex.android.stdOrganizerLib;

public enum StdLinkCanc {
    URL(0),
    DROPBOX(1),
    GMAIL(2);

    private int code;

    @Override
    public String toString() {

        return super.toString();
    }

    StdLinkCanc(int c) {
        code = c;
    }

    public int getCode() {
        return code;
    }

    /**
     * Example: DROPBOX.getCompleteLink("/a") returns "DROPBOX/a", while URL returns "/a".
     */
    public String getCompleteLink(String szLink) {
        String szUri = "";
        switch (getCode()) {
            case 0:
                szUri = szLink;
                break;
            case 1:
                szUri = this.toString() + szLink;
                break;
            case 2:
                szUri = this.toString() + szLink;
                break;
        }
        return szUri;
    }

    public StdLinkCanc getStdLink(String szCompleteLink) {
        // The result depends only on the argument, not on the receiving constant; "gmail123" gives
        // GMAIL.
        return szCompleteLink.toUpperCase().startsWith(StdLinkCanc.DROPBOX.toString()) ? StdLinkCanc.DROPBOX :
                szCompleteLink.toUpperCase().startsWith(StdLinkCanc.GMAIL.toString()) ? StdLinkCanc.GMAIL : StdLinkCanc.URL;
    }

    public String getAddrLink(String szCompleteLink) {
        // Strips a recognised prefix, so "DROPBOX/a" gives "/a".
        if (szCompleteLink.toUpperCase().startsWith(StdLinkCanc.DROPBOX.toString()))
            return szCompleteLink.substring(StdLinkCanc.DROPBOX.toString().length());
        if (szCompleteLink.toUpperCase().startsWith(StdLinkCanc.GMAIL.toString()))
            return szCompleteLink.substring(StdLinkCanc.GMAIL.toString().length());
        return szCompleteLink;
    }
}
