package com.pelviza.edpsim.facility.messaging.binaryrci.duplicated;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.StringTokenizer;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PooledDocumentHelper {

    private static final Logger log = LoggerFactory.getLogger(PooledDocumentHelper.class);

    /**
     * Used both as the pool's active limit and as its idle limit.
     */
    private static int MAX_IDLE_SIZE = 30;

    private static class SAXReaderRef {
        SAXReaderRef(){

        }
        SAXReader reader = PooledDocumentHelper.createSAXReader();
        int refCount = 1;
    }

    /**
     * Thread local reference to the SAXReader bound to the current thread, if any
     */
    private static ThreadLocal<SAXReaderRef> saxReaderRef = new ThreadLocal<SAXReaderRef> () {
        @Override
        protected synchronized SAXReaderRef initialValue() {
            return null;
        }
    };

    /**
     * Arguments are the factory, a maximum of 30 active readers, growth past that limit instead of
     * blocking, no wait limit and at most 30 idle readers.
     */
    private static final GenericObjectPool saxReaderPool = new GenericObjectPool(
            new SAXReaderFactory(),
            MAX_IDLE_SIZE,
            GenericObjectPool.WHEN_EXHAUSTED_GROW,
            -1,
            MAX_IDLE_SIZE
    );

    private static class SAXReaderFactory implements PoolableObjectFactory{

        public void activateObject(Object obj) throws Exception {
            // Do nothing
        }

        public void destroyObject(Object obj) throws Exception {
            // Do nothing
        }

        public Object makeObject() throws Exception {
            return createSAXReader();
        }

        public void passivateObject(Object obj) throws Exception {
            //Do Nothing
        }

        public boolean validateObject(Object obj) {
            return true;
        }

    }

    public static Document parse(Reader reader) throws DocumentException {
        InputSource wrapper = new InputSource( reader );

        return parse( wrapper, null );
    }

    public static Document parse(InputStream is) throws DocumentException {
        return parse(is,null);
    }

    public static Document parse(InputStream is, String encoding) throws DocumentException {
        InputSource wrappedSource = new InputSource( is );
        return parse( wrappedSource, encoding );
    }

    public static Document parseText(String text) throws DocumentException {
        String encoding = getEncoding(text);
        // A StringReader already supplies characters, so the encoding here only sets the
        // document's declared XML encoding.
        InputSource source = new InputSource( new StringReader(text) );
        return parse(source, encoding);
    }

    /**
     * A reader bound to the thread is used before one from the pool, and only pooled readers are
     * returned to the pool.
     */
    private static Document parse(InputSource source, String encoding) throws DocumentException{
        if ( encoding != null ) {
            source.setEncoding( encoding );
        }

        Document result = null;

        SAXReader reader = acquireBestSAXReader();

        try {
            result = reader.read( source );

            //Sometimes the encoding never gets set correctly with the DOM4J Implementation
            //We set it here correctly
            if ( result.getXMLEncoding() == null ) {
                if ( encoding != null ) { // try to set it manually
                    result.setXMLEncoding(encoding);
                }
            }
        } finally {
            releaseSAXReader(reader);
        }

        return result;
    }

    /**
     * Bind a SAXReader to the current thread.  It is important that
     * the reader be free'd (unbound) even in cases where an error occurs
     * and control leaves this thread of execution; failure to do so could
     * result in memory leaks.
     */
    public static void bindSAXReader() {
        // Binding nests: each extra bind only raises the count, and the reader is dropped when the
        // count returns to zero.
        SAXReaderRef ref = saxReaderRef.get();
        if ( ref == null ) {
            ref = new SAXReaderRef();
            saxReaderRef.set( ref );
        }
        else {
            ref.refCount++;
        }
    }

    /**
     * Remove the currently bound SAX reader from being bound to the current
     * thread.
     */
    public static void unbindSAXReader() {
        SAXReaderRef ref = saxReaderRef.get();
        if ( ref != null ) {
            // Calling unbind when no reader is bound does nothing.
            if ( --ref.refCount == 0 ) {
                saxReaderRef.set( null );
            }
        }
    }

    /**
     * Retrieve the currently bound reader, if one.
     *
     * @return The currently bound reader.
     */
    public static SAXReader getBoundSAXReader() {
        SAXReaderRef ref = saxReaderRef.get();
        return ( ref == null || ref.refCount <= 0 ? null : ref.reader );
    }

    /**
     * Checks to see if the document has a specific encoding.
     *
     * @param text
     * @return The encoding of the document.
     */
    private static String getEncoding(String text) {
        String result = null;

        String xml = text.trim();

        if ( xml.startsWith("<?xml") && xml.contains("?>") ) {
            int end = xml.indexOf("?>");
            String sub = xml.substring(0, end);
            // Splitting on space, '=', and both quote types turns <?xml version="1.0"
            // encoding="UTF-8"?> into <?xml, version, 1.0, encoding, UTF-8, so the token after
            // encoding is the name.
            StringTokenizer tokens = new StringTokenizer(sub, " =\"'");

            while ( tokens.hasMoreTokens() ) {
                String token = tokens.nextToken();

                if ( "encoding".equals(token) ) {
                    if ( tokens.hasMoreTokens() ) {
                        result = tokens.nextToken();
                    }
                    break;
                }
            }
        }

        return result;
    }

    private static SAXReader acquireBestSAXReader(){
        SAXReader reader = getBoundSAXReader();

        if(reader == null){
            try {
                reader = (SAXReader)saxReaderPool.borrowObject();
            } catch (Exception e) {
                log.warn("Unable to borrow reader from pool",e);
            }
        }

        return reader;
    }
    private static void releaseSAXReader(SAXReader reader){
        // The bound reader stays with its thread until unbindSAXReader, so it is never returned to
        // the pool here.
        if(reader != getBoundSAXReader()){
            try {
                saxReaderPool.returnObject(reader);
            } catch (Exception e) {
                log.warn("Unable to return reader to pool", e);
            }
        }
    }

    protected static SAXReader createSAXReader() {
        SAXReader saxReader = new SAXReader();
        // Joins adjacent text so each run of character data becomes one text node.
        saxReader.setMergeAdjacentText(true);
        
        //These put robustness and security of the underlying XMLReader implementation
        try{
            // These settings reject DOCTYPE declarations and keep external entities from being
            // loaded while a document is parsed.
            saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities",false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
        }catch(SAXException e){
            log.warn("Failure setting sax feature, may be important for XXE Attack protection",e);
        }
        
        //We do this to prime the pump so if we are configuring we will notice
        try{
           saxReader.getXMLReader();
        }catch(SAXException e){
        }
        
        return saxReader;
    }
}
