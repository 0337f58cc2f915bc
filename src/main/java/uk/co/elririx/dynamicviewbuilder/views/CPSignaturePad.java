/*
 * Extends the signature pad so a saved signature can be put back, both as a bitmap to draw and as
 * SVG path markup for later SVG export. setSignature waits for the next global layout and sets the
 * bitmap. It then parses the given SVG document, serialises the children of its g group back to
 * text and writes them straight into the pad's private SVG path buffer through reflection. Saved
 * instance state is also trimmed so it carries no signature bitmap entry.
 */
package uk.co.elririx.dynamicviewbuilder.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewTreeObserver;

import com.github.gcacace.signaturepad.utils.SvgBuilder;
import com.github.gcacace.signaturepad.view.ViewTreeObserverCompat;
import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Field;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CPSignaturePad extends SignaturePad {
    public CPSignaturePad(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The parent's state is edited only when it is a Bundle; any other Parcelable is returned
        // unchanged.
        Parcelable p = super.onSaveInstanceState();
        if (p instanceof Bundle)
        {
            Bundle bundle = (Bundle)p;
            // The entry is removed only when it really holds a Bitmap, so a same-named key of
            // another type stays in the saved state.
            if(bundle.containsKey("signatureBitmap") && bundle.get("signatureBitmap") instanceof Bitmap)
                bundle.remove("signatureBitmap");
        }

        return p;
    }

    public void setSignature(Bitmap signatureBitmap, String signatureSVG) {
        final CPSignaturePad signature = this;
        // The work is deferred to the next global layout pass. The listener removes itself in the
        // finally block, so it runs once whether or not anything below throws.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                try{
                    // The bitmap is set first and stays set even if the SVG step below throws,
                    // since the exception is only logged.
                    signature.setSignatureBitmap(signatureBitmap);
                    if (!TextUtils.isEmpty(signatureSVG)) {
                        // A null or empty SVG string skips the whole reflection step.
                        String paths = getSvgPaths(signatureSVG);
                        // Reflection reaches two private fields in turn, SignaturePad.mSvgBuilder
                        // and then SvgBuilder.mSvgPathsBuilder. If either name is absent, the
                        // NoSuchFieldException lands in the catch below.
                        Field svgBuilderField = SignaturePad.class.getDeclaredField("mSvgBuilder");

                        // private modifier is overrided so it can be accessed from outside
                        svgBuilderField.setAccessible(true);

                        SvgBuilder builder = ((SvgBuilder) svgBuilderField.get(signature));

                        Field pathField = SvgBuilder.class.getDeclaredField("mSvgPathsBuilder");
                        pathField.setAccessible(true);
                        StringBuilder pathsBuilder = ((StringBuilder) pathField.get(builder));
                        // clear() runs before the append, so earlier SVG content is dropped and
                        // the parsed paths go into the buffer read just above.
                        builder.clear();

                        pathsBuilder.append(paths);
                    }
                    // Requests a redraw so the restored bitmap appears.
                    signature.invalidate();
                } catch (Exception e) {
                    Log.e("CPSignaturePad", "Exception setting signature bitmap", e);
                } finally {
                    ViewTreeObserverCompat.removeOnGlobalLayoutListener(signature.getViewTreeObserver(), this);
                }
            }
        });
    }

    /**
     * Parses the SVG text into a DOM and returns the serialised children of every g element that
     * sits directly under an svg element, concatenated in document order.
     */
    private String getSvgPaths(String signatureSvg) throws XPathExpressionException, ParserConfigurationException, IOException, SAXException, TransformerException {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        builderFactory.setIgnoringElementContentWhitespace(true);
        builderFactory.setNamespaceAware(true);
        // External general and parameter entities are switched off when the parser allows it;
        // otherwise parsing goes ahead with the defaults.
        try {
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
            // the platform parser does not support these features
        }
        DocumentBuilder builder = builderFactory.newDocumentBuilder();
        // getBytes() uses the platform default charset, so the XML must decode correctly in it.
        Document document = builder.parse(new ByteArrayInputStream(signatureSvg.getBytes()));

        XPath xpath = XPathFactory.newInstance().newXPath();
        // name() compares the qualified tag name, so an unprefixed svg or g matches whatever its
        // namespace, while a prefixed one such as svg:g does not.
        XPathExpression expr = xpath.compile("//*[name()='svg']/*[name()='g']/*");

        Object result = expr.evaluate(document, XPathConstants.NODESET);
        NodeList nodeList = (NodeList) result;
        if (nodeList == null)
            return null;

        return nodeListToString(nodeList);
    }

    /**
     * Serialises each node in turn, with one Transformer into one shared StringWriter and no XML
     * declarations. Two path nodes therefore yield their two tags back to back, and an empty list
     * gives an empty string.
     */
    private static String nodeListToString(NodeList nodeList) throws TransformerException {
        DOMSource source = new DOMSource();
        StringWriter stringWriter = new StringWriter();
        StreamResult result = new StreamResult(stringWriter);
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        for (int i =0; i< nodeList.getLength(); i++) {
            source.setNode(nodeList.item(i));
            transformer.transform(source, result);
        }
        return stringWriter.toString();
    }
}
