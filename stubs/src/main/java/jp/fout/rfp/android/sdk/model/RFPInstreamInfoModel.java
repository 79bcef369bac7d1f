// Stand-in for RFP's in-stream ad: its texts and creative; the stand-in's ads have no image and no
// call-to-action of their own.
package jp.fout.rfp.android.sdk.model;

public class RFPInstreamInfoModel {
    private final String title;
    private final String content;

    public RFPInstreamInfoModel(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public String title() {
        return title;
    }

    public String content() {
        return content;
    }

    public String creative_url() {
        return null;
    }

    public String cta_text() {
        return null;
    }
}
