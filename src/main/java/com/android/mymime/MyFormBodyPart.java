package com.android.mymime;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.content.ContentBody;

/**
 * One part of a multipart form: httpmime's FormBodyPart, which builds the part's
 * Content-Disposition, Content-Type and Content-Transfer-Encoding header from its name and body.
 */
public class MyFormBodyPart extends FormBodyPart {

    @SuppressWarnings("deprecation")
    public MyFormBodyPart(final String name, final ContentBody body) {
        super(name, body);
    }

}
