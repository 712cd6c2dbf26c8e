/*
 * Parses an XML device descriptor through PooledDocumentHelper and walks it depth first, stamping
 * each element with a bin_id equal to its position among its element siblings and mirroring
 * recognized tags as a DescriptorNode tree. constructNodeFromElem turns one element into a node
 * and links it under its parent, while walkDesc recurses and decides which node becomes the parent
 * of each child. parseAndAddBinIds returns the stamped document and parseAndCreateDescriptorTree
 * returns the node tree; both log and return null when the XML cannot be parsed.
 */
package com.pelviza.edpsim.facility.messaging.binaryrci.duplicated;

import java.io.InputStream;

import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * This is a helper class to take the incoming stream and fill it out with bin_ids.  It will use these
 * bin ids of the descriptor tree for all command look ups.  In order to properly set the bin_ids in the descriptor
 * we need to travel depth first because the bin_ids are perspective to the lowest common parent of the two
 * element nodes that are on the same branch as an ascendant
 */
public class DescriptorCacheUtil {

    private static Logger log = LoggerFactory.getLogger(DescriptorCacheUtil.class.getName());



    /**
     * The node tree is built only as a side effect of the walk and then dropped; the caller gets
     * the dom4j Document with bin_id attributes added.
     */
    public static Document parseAndAddBinIds(InputStream xmlIs) throws InvalidBinaryRCIException{

        try {
            Document descriptor = PooledDocumentHelper.parse(xmlIs);

            Element rootElem = descriptor.getRootElement();

            DescriptorNode rootNode = constructNodeFromElem(rootElem, null);

            int binCount = 0;

            int size = rootElem.nodeCount();
            for(int i = 0; i < size; i++){
                Node childnode = rootElem.node(i);
                walkDesc(childnode, rootNode, true, binCount);

                // The counter advances only for Element children, so text or comment nodes take no
                // id: root children element, text, attr get ids 0 and 1.
                if(childnode instanceof Element){
                    binCount++;
                }
            }

            return descriptor;

        } catch (DocumentException e) {
            log.error("Unable to parse device descriptor into dom ", e);
            return null;
        }

    }
    
    /**
     * Same walk as parseAndAddBinIds, but returns the root node; with addBinId false, nodes take a
     * binId only from bin_id attributes already in the XML, otherwise it stays null.
     */
    public static DescriptorNode parseAndCreateDescriptorTree(InputStream xmlIs, boolean addBinId) throws InvalidBinaryRCIException{

        try {
            Document descriptor = PooledDocumentHelper.parse(xmlIs);

            Element rootElem = descriptor.getRootElement();

            DescriptorNode rootNode = constructNodeFromElem(rootElem, null);

            int binCount = 0;

            int size = rootElem.nodeCount();
            for(int i = 0; i < size; i++){
                Node childnode = rootElem.node(i);
                walkDesc(childnode, rootNode, addBinId, binCount);

                if(childnode instanceof Element){
                    binCount++;
                }
                
            }

            return rootNode;

        } catch (DocumentException e) {
            log.error("Unable to parse device descriptor into dom ", e);
            return null;
        }

    }
    
    public static void walkDesc(Node node, DescriptorNode parent, boolean addBinId, int binCount) throws InvalidBinaryRCIException{

        //Add a bin_id to the element so we can find it later !
        if(node instanceof Element){

            // Existing bin_id attributes are kept, so a preset id can differ from the sibling
            // position counted here; stamping happens before constructNodeFromElem so the new node
            // reads the id.
            if(addBinId && ((Element)node).attribute("bin_id") == null){
                ((Element)node).addAttribute("bin_id", Integer.toString(binCount));
            }

            DescriptorNode descNode = constructNodeFromElem((Element)node, parent);
            
            // With no parent given, the new node stands in as parent, which the attr rule below
            // then uses.
            if(parent == null)
                parent = descNode;
            
            DescriptorNode currentParent = descNode;
            
            // descNode is null for a tag constructNodeFromElem does not recognize; its children
            // then attach to the enclosing node, though their ids still count from 0 inside that
            // tag.
            if(currentParent == null)
                currentParent = parent;   

            // Ids restart at 0 for each element, so a bin_id is unique only among the element
            // children of one parent.
            int childBinCount = 0;

            int size = ((Branch)node).nodeCount();
            for(int i = 0; i < size; i++){
                Node childnode = ((Branch)node).node(i);
                DescriptorNode childParent = currentParent;
                
                // An element tag nested inside an attr attaches to the attr's own parent rather
                // than to the attr node, so it becomes an ordinary child there, while its id is
                // still counted among the attr's children.
                if(childnode instanceof Element && (currentParent.isAttribute && isElementType((Element)childnode))){
                    childParent = parent;
                }
                
                walkDesc(childnode, childParent, addBinId, childBinCount);

                if(childnode instanceof Element){
                    childBinCount++;
                }                

            }

        }


    }

    public static DescriptorNode constructNodeFromElem(Element elem, DescriptorNode parent) throws InvalidBinaryRCIException{

        String nameValue = null;
        boolean attribute = false;
        Long binId = null;
        
        // Tag names are compared ignoring case and decide which XML attribute supplies the node
        // name: element for descriptor, name for element and attr, value for value and error; any
        // other tag yields null and creates no node.
        if(elem.getName().toLowerCase().equals("descriptor")){
            nameValue = elem.attributeValue("element");
        } else if(elem.getName().toLowerCase().equals("element")){
            nameValue = elem.attributeValue("name");
        } else if(elem.getName().toLowerCase().equals("value")){
            nameValue = elem.attributeValue("value");
        } else if(elem.getName().toLowerCase().equals("error")){
            nameValue = elem.attributeValue("value");
        } else if (elem.getName().toLowerCase().equals("attr")){
            nameValue = elem.attributeValue("name");       
            attribute = true;
        } else{
            return null;
        }

        // bin_id is read only when a name was found; a non-numeric bin_id makes Long.parseLong
        // throw NumberFormatException.
        if(nameValue != null){
            String binIdStr = elem.attributeValue("bin_id");
            if(binIdStr != null)
                binId = Long.parseLong(binIdStr);
        }

        // The constructor rejects names over 128 characters and registers the node with parent, as
        // a child or, for attr tags, as an attribute.
        DescriptorNode toReturn = new DescriptorNode(binId, nameValue, parent, attribute);
        
        if(elem.attribute("type") != null){
            toReturn.setType(elem.attributeValue("type"));
        }
        
        if(elem.attribute("min") != null){
            toReturn.setMin(elem.attributeValue("min"));
        }
        
        if(elem.attribute("max") != null){
            toReturn.setMax(elem.attributeValue("max"));
        }

        if(elem.attribute("access") != null){
            toReturn.setAccess(elem.attributeValue("access"));
        }
        
        // The relative XPath matches only a direct attr child named count, which marks the node
        // dynamic.
        if(elem.selectSingleNode("attr[@name='count']") != null){
            toReturn.setDynamic(true);
        }
        
        return toReturn;
    }
    
    
    /**
     * Case-insensitive test for the element tag, used by walkDesc to lift elements out of attr
     * nodes.
     */
    public static boolean isElementType(Element elem){
        
        if(elem.getName().toLowerCase().equals("element")){
            return true;
        } 
            
        return false;
        
    }

}
