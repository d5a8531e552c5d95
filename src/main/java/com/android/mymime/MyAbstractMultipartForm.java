package com.android.mymime;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MinimalField;

/**
 * A multipart body: each part opens with "--" and the boundary, then its header (written by the
 * subclass), an empty line and its content; "--", the boundary and "--" close the body.
 */
public abstract class MyAbstractMultipartForm {

    private static final byte[] CR_LF = {'\r', '\n'};
    private static final byte[] TWO_DASHES = {'-', '-'};
    private static final byte[] FIELD_SEP = {':', ' '};

    private final String subType;
    private final Charset charset;
    private final String boundary;

    public MyAbstractMultipartForm(final String subType, final Charset charset, final String boundary) {
        this.subType = subType;
        this.charset = charset;
        this.boundary = boundary;
    }

    public abstract List<FormBodyPart> getBodyParts();

    protected abstract void formatMultipartHeader(final FormBodyPart part, final OutputStream out)
            throws IOException;

    /**
     * Writes one header line "name: value" in the form's charset.
     */
    protected void writeField(final MinimalField field, final OutputStream out) throws IOException {
        out.write(field.getName().getBytes(charset));
        out.write(FIELD_SEP);
        out.write(field.getBody().getBytes(charset));
        out.write(CR_LF);
    }

    /**
     * The value of the Content-Type header for this body, e.g.
     * "multipart/form-data; boundary=abc".
     */
    public String getContentType() {
        return "multipart/" + subType + "; boundary=" + boundary;
    }

    public void writeTo(final OutputStream out) throws IOException {
        byte[] boundaryBytes = boundary.getBytes(charset);
        for (FormBodyPart part : getBodyParts()) {
            out.write(TWO_DASHES);
            out.write(boundaryBytes);
            out.write(CR_LF);
            formatMultipartHeader(part, out);
            out.write(CR_LF);
            part.getBody().writeTo(out);
            out.write(CR_LF);
        }
        out.write(TWO_DASHES);
        out.write(boundaryBytes);
        out.write(TWO_DASHES);
        out.write(CR_LF);
    }

}
