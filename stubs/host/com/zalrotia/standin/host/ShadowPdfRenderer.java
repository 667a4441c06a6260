// Stand-in for the host's PDF reader (android.graphics.pdf.PdfRenderer, whose native part is missing on Robolectric):
// opens a PDF file, reads its page tree (trailer /Root, catalog /Pages, /Kids, each page's /MediaBox, inherited
// as in PDF) for the page count and sizes, and renders each page blank: what a page shows is not drawn. A file
// it cannot read so (not a PDF, or one with compressed object streams) is refused as Android refuses a corrupt one.
package com.zalrotia.standin.host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

    @RealObject
    private PdfRenderer renderer;
    private ParcelFileDescriptor input;
    /** Width and height, in points, of each page in order. */
    private final List<int[]> pages = new ArrayList<>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        String pdf = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> objects = new HashMap<>();
        for (Matcher object = OBJECT.matcher(pdf); object.find(); ) {
            objects.put(object.group(1), object.group(2));
        }
        Matcher trailer = Pattern.compile("trailer\\s*<<.*?/Root\\s+(\\d+)\\s+\\d+\\s+R", Pattern.DOTALL).matcher(pdf);
        String root = null;
        while (trailer.find()) {
            root = trailer.group(1);
        }
        String catalog = root == null ? null : objects.get(root);
        String tree = catalog == null ? null : reference(catalog, "/Pages");
        if (!pdf.startsWith("%PDF-") || tree == null || !addPages(objects, tree, null)) {
            input.close();
            throw new IOException("file not in PDF format or corrupted");
        }
    }

    /** Adds the pages under the page tree node; false if the tree is broken. */
    private boolean addPages(Map<String, String> objects, String node, Matcher inheritedBox) {
        String dictionary = objects.get(node);
        if (dictionary == null) {
            return false;
        }
        Matcher box = MEDIA_BOX.matcher(dictionary);
        box = box.find() ? box : inheritedBox;
        if (!dictionary.matches("(?s).*/Type\\s*/Pages\\b.*")) {
            if (box == null) {
                return false;
            }
            pages.add(new int[]{
                    Math.round(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1))),
                    Math.round(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)))});
            return true;
        }
        Matcher kids = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]").matcher(dictionary);
        if (!kids.find()) {
            return false;
        }
        for (Matcher kid = Pattern.compile("(\\d+)\\s+\\d+\\s+R").matcher(kids.group(1)); kid.find(); ) {
            if (!addPages(objects, kid.group(1), box)) {
                return false;
            }
        }
        return true;
    }

    private static String reference(String dictionary, String key) {
        Matcher reference = Pattern.compile(Pattern.quote(key) + "\\s+(\\d+)\\s+\\d+\\s+R").matcher(dictionary);
        return reference.find() ? reference.group(1) : null;
    }

    @Implementation
    protected int getPageCount() {
        return pages.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= pages.size()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, renderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        input.close();
    }

    /** A page of the document: its size in points; rendering draws nothing (a blank page). */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {

        private int[] size;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            size = ((ShadowPdfRenderer) Shadow.extract(renderer)).pages.get(index);
        }

        @Implementation
        protected int getWidth() {
            return size[0];
        }

        @Implementation
        protected int getHeight() {
            return size[1];
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        }

        @Implementation
        protected void close() {
        }
    }
}
