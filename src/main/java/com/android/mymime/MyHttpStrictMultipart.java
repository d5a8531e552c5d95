/*
 * A multipart form that returns the same parts list it was given, and writes each part's header
 * fields one by one in their stored order; boundary, subtype and charset handling come from
 * MyAbstractMultipartForm.
 */
package com.android.mymime;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.Header;
import org.apache.http.entity.mime.MinimalField;

public class MyHttpStrictMultipart extends MyAbstractMultipartForm {

    private final List<FormBodyPart> parts;

    public MyHttpStrictMultipart(
            final String subType,
            final Charset charset,
            final String boundary,
            List<FormBodyPart> parts) {
        super(subType, charset, boundary);
        this.parts =  parts;
    }

    @Override
    public List<FormBodyPart> getBodyParts() {
        return this.parts;
    }

    /**
     * Each header field is written unchanged through writeField, with no filtering or reordering.
     */
    @Override
    protected void formatMultipartHeader(final FormBodyPart part,
            final OutputStream out) throws IOException {
        Header header = part.getHeader();
        for (MinimalField field: header) {
            writeField(field, out);
        }
    }

}
