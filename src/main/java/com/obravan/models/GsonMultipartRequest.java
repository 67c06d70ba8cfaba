/*
 * Sends a Volley request whose body is multipart/form-data, while GsonRequest still parses the
 * JSON reply into T. The constructor fixes one boundary string. getBodyContentType announces it in
 * the header and getBody uses it to separate the parts, so both read the same field. getBody
 * writes each text parameter as a part, then the image file as a part named by KEY_IMAGEFILE, then
 * the closing delimiter. The image is read from disk each time getBody runs, not in the
 * constructor.
 */
package com.obravan.models;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * GsonMultipartRequest.java
 * This is a generic multipart request for the Volley library
 * with a GSON json parser plugged in to automatically convert
 * the result into objects.
 */

public class GsonMultipartRequest<T> extends GsonRequest<T> {
    private final String twoHyphens;
    private final String lineEnd;
    /**
     * Built from the clock as "apiclient-" plus the current milliseconds. Under the multipart
     * format it must not appear inside any part's content, or the body would be split there.
     */
    private final String boundary;
    private final Map<String, String> params;
    private final File mImageFile;
    /**
     * Form field name for the image part; getByteData puts exactly one entry under this key.
     */
    private static final String KEY_IMAGEFILE = "image_file";

    /**
     * Create a new GsonRequest that converts it's
     * multipart upload to a Java object.
     *
     * @param method   Request type
     * @param url      URL to make request to
     * @param clazz    Relevant class object
     * @param listener Listener to send the resulting object to
     * @param errorListener Error listener, or null to ignore errors.
     * @param imageFile   File image to upload along with this request
     * @param params   The request body's parameters
    */
    public GsonMultipartRequest(
            int method,
            String url,
            Class<T> clazz,
            Response.Listener<T> listener,
            Response.ErrorListener errorListener,
            File imageFile,
            Map<String, String> params) {
        super(method, url, clazz, listener, errorListener);
        twoHyphens = "--";
        lineEnd = "\r\n";
        boundary = "apiclient-" + System.currentTimeMillis();

        this.mImageFile = imageFile;
        this.params = params;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // The DataOutputStream writes into an in-memory buffer, so the whole body, image included,
        // is held in memory before Volley sends it.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            // populate text payload
            if (params != null && params.size() > 0) {
                // Text parts are written before the file part; a null or empty map adds no text
                // parts.
                textParse(dos, params, getParamsEncoding());
            }

            // populate data byte payload
            Map<String, DataPart> data = getByteData();
            if (data != null && data.size() > 0) {
                dataParse(dos, data);
            }

            // close multipart form data after text and file data
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            return bos.toByteArray();
        } catch (IOException e) {
            // On any IOException while writing, the stack trace is printed and null is returned as
            // the body.
            e.printStackTrace();
        }
        return null;
    }

    private Map<String, DataPart> getByteData() {
        Map<String, DataPart> params = new HashMap<>();
        // The part takes the file's own name and a fixed image/jpeg type; if reading fails,
        // convertFileToByteArray gives null content.
        params.put(KEY_IMAGEFILE, new DataPart(mImageFile.getName(), convertFileToByteArray(mImageFile), "image/jpeg"));
        return params;
    }

    /**
     * Reads the whole file into memory in 8192-byte chunks and returns null on an IOException; the
     * finally block closes the stream either way.
     */
    private byte[] convertFileToByteArray(File _file) {
        byte[] byteArray = null;
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(_file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int i;

            // read returns -1 at end of file, and only the i bytes actually read are copied, since
            // the last chunk is usually shorter than the buffer.
            while ((i = inputStream.read(b)) != -1) {
                bos.write(b, 0, i);
            }
            byteArray = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return byteArray;
    }

    private void textParse(DataOutputStream dataOutputStream,
                           Map<String, String> params, String encoding) throws IOException {
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                buildTextPart(dataOutputStream, entry.getKey(),
                        entry.getValue());
            }
        } catch (UnsupportedEncodingException uee) {
            // getBytes in buildTextPart throws UnsupportedEncodingException for an unknown
            // charset. It is rewrapped as an unchecked exception naming the encoding, while other
            // IOExceptions pass through to getBody.
            throw new RuntimeException("Encoding not supported: " + encoding,
                    uee);
        }
    }

    private void dataParse(DataOutputStream dataOutputStream,
                           Map<String, DataPart> data) throws IOException {
        for (Map.Entry<String, DataPart> entry : data.entrySet()) {
            buildDataPart(dataOutputStream, entry.getValue(),
                    entry.getKey());
        }
    }

    /**
     * Writes one text part. For key a and value b it writes the delimiter line, then
     * Content-Disposition: form-data; name="a", then an empty line, then b followed by CRLF.
     */
    private void buildTextPart(DataOutputStream dataOutputStream,
                               String parameterName, String parameterValue) throws IOException {
        // writeBytes keeps only the low eight bits of each char, so these header lines carry the
        // name as single bytes. The value line below is encoded with getParamsEncoding() instead.
        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\""
                + parameterName + "\"" + lineEnd);
        dataOutputStream.writeBytes(lineEnd);
        dataOutputStream.write((parameterValue + lineEnd).getBytes(getParamsEncoding()));
    }

    private void buildDataPart(DataOutputStream dataOutputStream,
                               GsonMultipartRequest.DataPart dataFile, String inputName) throws IOException {
        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
        dataOutputStream.write(("Content-Disposition: form-data; name=\""
                + inputName + "\"; filename=\"" + dataFile.getFileName()
                + "\"" + lineEnd).getBytes(getParamsEncoding()));
        // A null or blank type leaves out the Content-Type line entirely.
        if (dataFile.getType() != null && !dataFile.getType().trim().isEmpty()) {
            dataOutputStream.writeBytes("Content-Type: " + dataFile.getType() + lineEnd);
        }
        dataOutputStream.writeBytes(lineEnd);

        ByteArrayInputStream fileInputStream = new ByteArrayInputStream(dataFile.getContent());
        int bytesAvailable = fileInputStream.available();

        // Copies the content in chunks of at most 1 MiB. For 2.5 MiB the passes are 1 MiB, 1 MiB
        // and 0.5 MiB; then available() is 0, read returns no positive count, and the loop ends.
        int maxBufferSize = 1024 * 1024;
        int bufferSize = Math.min(bytesAvailable, maxBufferSize);
        byte[] buffer = new byte[bufferSize];

        int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

        while (bytesRead > 0) {
            // bufferSize was shrunk to the remaining byte count before the read, so only the
            // filled part of the reused buffer is written.
            dataOutputStream.write(buffer, 0, bufferSize);
            bytesAvailable = fileInputStream.available();
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
        }

        // This CRLF ends the part's data before the next delimiter or the closing one.
        dataOutputStream.writeBytes(lineEnd);
    }

    /**
     * Holds one file part: its name, its raw bytes and an optional MIME type, all read back by
     * buildDataPart.
     */
    public class DataPart {
        private String fileName;
        private byte[] content;
        private String type;

        public DataPart() {
        }

        public DataPart(String name, byte[] data) {
            fileName = name;
            content = data;
        }

        public DataPart(String name, byte[] data, String mimeType) {
            fileName = name;
            content = data;
            type = mimeType;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public byte[] getContent() {
            return content;
        }

        public void setContent(byte[] content) {
            this.content = content;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

}
