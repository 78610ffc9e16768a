/*
 * Adds thumbnail options to URLs whose lowercased text contains nosHost anywhere; for example,
 * width 200 and quality 80 append "&thumbnail=200x0&quality=80". Other URLs and null pass through
 * unchanged.
 */
package common;

public class ImageUrls {
    public static String nosHost = "nos.netease.com";
    
    //仅适用于nos
    public static String buildThumbnailUrl(String imgurl, int thumbWidth, int thumbQuality) {
        if (imgurl != null && imgurl.toLowerCase().contains(nosHost)){
            return String.format("%s&thumbnail=%dx0&quality=%d", imgurl, thumbWidth, thumbQuality);
        } else {
            return imgurl;
        }
    }
}
