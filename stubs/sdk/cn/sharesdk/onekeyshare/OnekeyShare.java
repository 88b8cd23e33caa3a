// Stand-in for ShareSDK's OnekeyShare (a share service, not rebuilt): show() opens a plain dialog with
// the title, the link and the platforms that are not hidden; nothing is sent anywhere.
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class OnekeyShare {
    public static final List<String> PLATFORMS = Arrays.asList("QQ", "QZone", "SinaWeibo", "Wechat",
            "WechatMoments", "WechatFavorite");

    private final Set<String> hiddenPlatforms = new LinkedHashSet<>();
    private String title, titleUrl, text, imageUrl, url, comment, site, siteUrl;
    private boolean ssoDisabled;

    public void addHiddenPlatform(String platform) {
        hiddenPlatforms.add(platform);
    }

    /**
     * Only sets a flag that nothing in this stub reads; in ShareSDK this flag makes authorization
     * skip the platform's client app.
     */
    public void disableSSOWhenAuthorize() {
        ssoDisabled = true;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public List<String> visiblePlatforms() {
        List<String> visible = new ArrayList<>(PLATFORMS);
        visible.removeAll(hiddenPlatforms);
        return visible;
    }

    /**
     * Only the title, site and url reach the dialog; the text, image, comment and links are kept
     * but never used, unlike OnekeyShare, which shares them.
     */
    public void show(Context context) {
        TextView link = new TextView(context);
        link.setPadding(48, 0, 48, 0);
        link.setText(site + "\n" + url);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(link)
                .setItems(visiblePlatforms().toArray(new String[0]), null)
                .show();
    }
}
