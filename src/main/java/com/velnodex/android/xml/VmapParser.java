package com.velnodex.android.xml;

import android.text.TextUtils;
import android.util.Log;

import com.velnodex.android.hls.analytic.advert.AdBreak;
import com.velnodex.util.ConversionUtils;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Basic VMAP parser, will create AdBreak objects from VMAP xml.
 * AdBreak objects will be populated from the data in the VMAP.
 *
 */
public class VmapParser
{
    /**
     * Returns null when parsing throws, or when the VMAP gives no stream duration. Any Throwable
     * is logged here and not rethrown.
     */
    public static VmapPayload parse(byte[] vmapBytes)
    {
        ByteArrayInputStream vmapStream = new ByteArrayInputStream(vmapBytes);
        SAXParserFactory factory= SAXParserFactory.newInstance();
        try
        {
            SAXParser parser = factory.newSAXParser();
            VmapHandler handler = new VmapHandler();
            parser.parse(vmapStream, handler);

            // A zero duration means the velnodex:Stream duration was absent, empty or zero. The
            // document is then treated as holding no usable VMAP.
            if (handler.getStreamDuration() == 0)
            {
                return null;
            }

            // Process all AdBreak elements found in the VMAP,
            // Extract the actual VAST elements from any VASTAdData elements,
            // Use the VAST elements to populate the relevant AdBreak.
            // VAST content is cut from the raw text, not taken from the SAX events. Splitting on
            // the closing AdBreak tag gives one piece per break in document order, plus any text
            // after the last one.
            String[] vmapComponents = new String(vmapBytes).split("</vmap:AdBreak>");

            // Each break takes the piece that ends at its own closing tag, so a break without VAST
            // data keeps none and the breaks after it keep theirs.
            int vmapCounter = 0;
            for (AdBreak adbreak : handler.getAdBreaks())
            {
                if (vmapCounter < vmapComponents.length)
                {
                    String vmapComponent = vmapComponents[vmapCounter++];
                    int vastStart = vmapComponent.indexOf("<vmap:VASTAdData>");
                    if (vastStart != -1)
                    {
                        int vastEnd = vmapComponent.indexOf("</vmap:VASTAdData>");
                        if (vastEnd != -1)
                        {
                            // Skip past the opening tag so only the inner VAST text is kept. These
                            // tag matches are exact and case-sensitive.
                            vastStart += "<vmap:VASTAdData>".length();
                            // getBytes encodes with the platform default charset.
                            adbreak.setVastBytes(vmapComponent.substring(vastStart, vastEnd).getBytes());
                        }
                    }
                }
            }
            return new VmapPayload(handler.getAdBreaks(),
                handler.getSessionIdentifier(),
                handler.getStreamDuration(),
                handler.getHostNode(),
                handler.getHostSuffix(),
                vmapBytes);
        }
        catch (Throwable t)
        {
            Log.e("YoUtil", "VmapParser.parse - Failed to parse VMAP", t);
            return null;
        }
    }

    /**
     * Collects the stream attributes and builds one AdBreak per closing vmap:AdBreak. Element
     * names are matched by qualified name, ignoring case.
     */
    private static class VmapHandler extends DefaultHandler
    {
        private final List<AdBreak> mAdBreaks = new ArrayList<AdBreak>();
        private String mSessionIdentifier;
        private int mStreamDuration;
        private String mHostNode;
        private String mHostSuffix;
        /**
         * These hold values read from the current break's start tags until its end tag. Each
         * vmap:AdBreak start resets them.
         */
        private long mBreakStart;
        private int mBreakDuration;

        // External entities are never fetched; they resolve to empty content.
        @Override
        public InputSource resolveEntity(String publicId, String systemId)
        {
            return new InputSource(new StringReader(""));
        }

        @Override
        public void characters(char[] characters, int start, int length) throws SAXException
        {
            super.characters(characters, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String name) throws SAXException
        {
            super.endElement(uri, localName, name);

            // The AdBreak is built at the end tag so that the nested velnodex:AdBreak duration has
            // already been read.
            if (name.equalsIgnoreCase("vmap:AdBreak"))
            {
                // set up a AdBreak object to use on a later parsing step.
                mAdBreaks.add(new AdBreak(mBreakStart, mBreakDuration));
            }
        }

        int getAdBreakCount()
        {
            return (mAdBreaks == null) ? 0 : mAdBreaks.size();
        }

        public List<AdBreak> getAdBreaks()
        {
            return mAdBreaks;
        }

        public String getHostNode()
        {
            return mHostNode;
        }

        public String getHostSuffix()
        {
            return mHostSuffix;
        }

        public String getSessionIdentifier()
        {
            return mSessionIdentifier;
        }

        public int getStreamDuration()
        {
            return mStreamDuration;
        }

        @Override
        public void startElement(String uri, String localName, String elementName, Attributes attributes) throws SAXException
        {
            super.startElement(uri, localName, elementName, attributes);

            if (elementName.equalsIgnoreCase("velnodex:Stream"))
            {
                mHostNode = attributes.getValue("urlDomain");
                mHostSuffix = attributes.getValue("urlSuffix");
                mSessionIdentifier = attributes.getValue("id");
                String dur = attributes.getValue("duration");
                if (!TextUtils.isEmpty(dur))
                {
                    // Only a non-empty duration sets the stream duration. Otherwise it stays 0 and
                    // parse returns null.
                    mStreamDuration = ConversionUtils.timeStringtoMillis(dur);
                }
            }
            else if (elementName.equalsIgnoreCase("vmap:AdBreak"))
            {
                mBreakStart = ConversionUtils.timeStringtoMillis(attributes.getValue("timeOffset"));
                mBreakDuration = 0;
            }
            else if (elementName.equalsIgnoreCase("velnodex:AdBreak"))
            {
                mBreakDuration = ConversionUtils.timeStringtoMillis(attributes.getValue("duration"));
            }
        }
    }
}
