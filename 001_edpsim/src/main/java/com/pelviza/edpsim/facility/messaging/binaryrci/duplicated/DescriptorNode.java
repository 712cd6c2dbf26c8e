/*
 * Holds one descriptor entry: its bin_id, name, type, range and access strings, plus links to its
 * parent, children and attributes. Constructing a node with a parent registers it with that
 * parent, either in two child maps keyed by bin id and by name or, when isAttribute is set, in the
 * attribute list, so the tree needs nothing beyond constructing nodes parent first. Lookups go by
 * name, by bin id or by scanning attributes, and isReadOnly climbs the parent chain.
 */
package com.pelviza.edpsim.facility.messaging.binaryrci.duplicated;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/*
 * This is an object representation of an EDP Descriptor Node it has the bin_id as well as all of the relative
 * information about the objects type and uses.
 * */
public class DescriptorNode {

    public static String READ_ONLY = "read_only";
    /**
     * Names longer than this many characters make the constructor throw InvalidBinaryRCIException;
     * a null name passes.
     */
    public static int MAX_DESCRIPTOR_STRING_LENGTH = 128;

    Long binId;
    String name;
    String max;
    String min;
    DescriptorNode parent;
    String type;
    boolean isAttribute = false;
    boolean isDynamic = false;

    String access;

    /**
     * Both maps hold the same non-attribute children; a later child with an equal bin id or name
     * replaces the earlier one under that key, and a null key is accepted.
     */
    HashMap<Long, DescriptorNode> binIdChild = new HashMap<Long, DescriptorNode>();
    HashMap<String, DescriptorNode> stringIdChild = new HashMap<String, DescriptorNode>();
    List<DescriptorNode> attributes = new ArrayList<DescriptorNode>();


    public DescriptorNode(Long binId, String name, DescriptorNode parent) throws InvalidBinaryRCIException {
        this(binId, name, parent, false);
    }

    /**
     * Registration happens inside the constructor, so the parent already holds the child before
     * the caller sets type, min, max or access on it.
     */
    public DescriptorNode(Long binId, String name, DescriptorNode parent, boolean isAttribute) throws InvalidBinaryRCIException {
        this.binId = binId;

        if(name != null && name.length() > MAX_DESCRIPTOR_STRING_LENGTH){
            throw new InvalidBinaryRCIException("Invalid device descriptor in use. " +
                    "Element attribute, name or is to long:"+name);
        }

        this.name = name;
        this.parent = parent;
        this.isAttribute = isAttribute;

        if(this.parent != null){
            if(!isAttribute){
                parent.addChild(this);
            } else{
                parent.addAttribute(this);
            }
        }
    }

    public void addChild(DescriptorNode child){
        if(child != null){
            binIdChild.put(child.getBinId(), child);
            stringIdChild.put(child.getName(), child);
        }
    }

    public void addAttribute(DescriptorNode attr){
        if(attr != null){
            attributes.add(attr);
        }
    }

    public boolean isRoot(){
        return (this.parent == null);
    }

   
    public String getMax() {
        return max;
    }

    
    public void setMax(String max) {
        this.max = max;
    }

    
    public String getMin() {
        return min;
    }


    public void setMin(String min) {
        this.min = min;
    }


    public Long getBinId(){
        return this.binId;
    }

    public String getName(){
        return this.name;
    }

    public DescriptorNode getParent(){
        return this.parent;
    }

    /**
     * Returns the name map's live values view in no set order, so children added later appear in
     * it.
     */
    public Collection<DescriptorNode> getChildrenString(){
        return this.stringIdChild.values();
    }

    /**
     * Returns the child values from the bin id index; this holds the same children as
     * getChildrenString unless keys collide.
     */
    public Collection<DescriptorNode> getBinIdString(){
        return this.binIdChild.values();
    }

    /**
     * Each attribute's own toString output is appended on a new line.
     */
    @Override
    public String toString(){
        String toReturn =  "name "+name+" bin_id is "+binId;

        if(type != null)
            toReturn = toReturn +" type " + type;

        for(DescriptorNode attr:attributes){
            toReturn = toReturn + "\n Attribute "+attr.toString();
        }

        return toReturn;
    }
    
    public String getType(){
        return type;
    }

    
    public void setType(String type) {
        this.type = type;
    }
    

    public List<DescriptorNode> getAttributes(){
        return attributes;
    }

    public DescriptorNode getChildFromString(String name){
        return this.stringIdChild.get(name);
    }


    /**
     * The long is boxed to Long for the lookup, so it matches keys parsed from the same number.
     */
    public DescriptorNode getChildFromBinId(long binId){
        return this.binIdChild.get(binId);
    }

    /**
     * Scans the attribute list in insertion order and returns the first attribute with that bin
     * id, or null when none matches.
     */
    public DescriptorNode getAttributeByBinId(long binId){
        for(DescriptorNode node:this.attributes){
            if(node.getBinId().longValue() == binId){
                return node;
            }
        }

        return null;
    }

    public boolean isAttribute() { return this.isAttribute; }

    public void setAccess(String access) {
        this.access = access;

    }

    public void setDynamic(boolean dynamic){
        this.isDynamic = dynamic;
    }

    public boolean isDynamic(){
        return this.isDynamic;
    }

    /**
     * Read-only is inherited: the ancestors are checked first, then this node's access compared to
     * read_only ignoring case, so a child with no access under a parent whose access is READ_ONLY
     * returns true.
     */
    public boolean isReadOnly(){
        if(this.parent != null && this.parent.isReadOnly()){
            return true;
        }
        if(access != null){
            if(access.toLowerCase().equals(READ_ONLY)){
                return true;
            }
        }
        return false;
    }
}
