// A Robolectric shadow standing in for android.graphics.pdf.PdfRenderer and its Page, whose
// constructor fails under Robolectric on SDK 35: Apache PDFBox parses and draws the pages.
package robolectric;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
  @RealObject private PdfRenderer realRenderer;
  private PDDocument document;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor descriptor) throws IOException {
    // Read through a stream of its own: the plugin closes the descriptor itself.
    document = Loader.loadPDF(new FileInputStream(descriptor.getFileDescriptor()).readAllBytes());
  }

  @Implementation
  protected int getPageCount() {
    return document.getNumberOfPages();
  }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    // No check that another page is still open, unlike Android's PdfRenderer, which throws when a
    // page is opened before the previous one is closed.
    return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
      ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
  }

  @Implementation
  protected void close() throws IOException {
    document.close();
  }

  @Implements(PdfRenderer.Page.class)
  public static class ShadowPage {
    private PDDocument document;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
      this.document = ((ShadowPdfRenderer) Shadow.extract(renderer)).document;
      this.index = index;
    }

    private PDRectangle box() {
      return document.getPage(index).getMediaBox();
    }

    // In points, as PdfRenderer gives them.
    @Implementation
    protected int getWidth() {
      return Math.round(box().getWidth());
    }

    @Implementation
    protected int getHeight() {
      return Math.round(box().getHeight());
    }

    /** Draws the page over what the bitmap already holds, scaled to the bitmap. */
    @Implementation
    protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) throws IOException {
      // The clip, transform and mode arguments are ignored and the page is always stretched over
      // the whole bitmap, whereas Android's PdfRenderer applies a given clip and transform and
      // rejects an unsupported render mode.
      int width = destination.getWidth();
      int height = destination.getHeight();
      int[] pixels = new int[width * height];
      destination.getPixels(pixels, 0, width, 0, 0, width, height);
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      image.setRGB(0, 0, width, height, pixels, 0, width);
      Graphics2D graphics = image.createGraphics();
      new PDFRenderer(document).renderPageToGraphics(index, graphics,
        width / box().getWidth(), height / box().getHeight());
      graphics.dispose();
      image.getRGB(0, 0, width, height, pixels, 0, width);
      destination.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    @Implementation
    protected void close() {}
  }
}
