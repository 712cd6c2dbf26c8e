package com.pelviza.edpsim.facility.messaging.binaryrci.duplicated;

import static com.pelviza.edpsim.facility.messaging.binaryrci.duplicated.BinaryRCIConstants.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.tree.DefaultElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryRCIEncodeDecode {

    private static Logger log = LoggerFactory.getLogger(BinaryRCIEncodeDecode.class.getName());

    public static enum IDType {
        GENID, FIELDID, FIELDTYPEID;
    }
    protected static final Pattern IPv4_REGEX = Pattern.compile("^(([01]?\\d?\\d|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d?\\d|2[0-4]\\d|25[0-5])$");
    protected static final Pattern MAC_REGEX = Pattern.compile("^([0-9a-f]{2}[:-]){5}([0-9a-f]{2})$");
    protected static final Pattern OXHEX_PREFIX = Pattern.compile("^0x.*");

    //command encoding and decoding

    public static void encodeCommandHeader(String commandName, boolean attributesPresent, boolean error, boolean warning, ByteArrayOutputStream baos)
            throws InvalidBinaryRCIException, IOException {
        long commandByte = 0;
        if (commandName.equals("query_setting")) {
            commandByte |= QUERY_SETTING_FLAG;
        } else if (commandName.equals("set_setting")) {
            commandByte |= SET_SETTING_FLAG;
        } else if (commandName.equals("query_state")) {
            commandByte |= QUERY_STATE_FLAG;
        } else if (commandName.equals("set_state")) {
            commandByte |= SET_STATE_FLAG;
        } else if (commandName.equals("query_descriptor")) {
            commandByte |= QUERY_DESCRIPTOR_FLAG;
        } else if (commandName.equals("do_command")) {
            commandByte |= DO_COMMAND_FLAG;
        } else if (commandName.equals("reboot")) {
            commandByte |= REBOOT_FLAG;
        } else if (commandName.equals("set_factory_default")) {
            commandByte |= SET_FACTORY_FLAG;
        } else {
            throw new InvalidBinaryRCIException("Unsupported command " + commandName + " encountered encoding cannot continue");
        }
        if (error) {
            encodeErrorId(commandByte, error, warning, baos);
        } else {
            encodeGenId(commandByte, attributesPresent, baos);
        }
    }

    public static Element decodeCommand(PushbackInputStream is, DescriptorNode nodeForFields, DescriptorNode nodeForAttributes, byte[] commandHeader)
            throws InvalidBinaryRCIException {
        boolean hasAttribs = hasAttributesGroupsCom(commandHeader);
        boolean hasErrors = hasErrors(commandHeader);
        if (hasErrors) {
            return decodeError(commandHeader, is, IDType.GENID);
        }

        String commandTag = getCommandString(commandHeader);
        Element commandElement = new DefaultElement(commandTag);
        if (hasAttribs) {
            commandElement = decodeAttributes(commandElement, is, nodeForAttributes);
        }

        if (commandTag.equals("do_command")) {
            commandElement = decodeDoCommand(commandElement, is);
        } else {
            commandElement = decodeGroups(commandElement, is, commandTag, nodeForFields);
        }

        return commandElement;
    }

    public static Element decodeAttributes(Element elem, PushbackInputStream is, DescriptorNode parentNode)
            throws InvalidBinaryRCIException {
        long attributeCount = decodeNumberValueAsLong(is);
        if ((attributeCount & ATTR_TYPE_MASK) == ATTR_TYPE_NORMAL) {
            int numberOfAttributes = decodeNumberFromAttribute(attributeCount);
            for (int i = 0; i < numberOfAttributes; i++) {
                long binId = decodeNumberValueAsLong(is);
                DescriptorNode node = parentNode.getAttributeByBinId(binId);

                String type = fetchTypeFromNode(node);
                String text = getSimpleFieldText(is, type, node);
                String qName = node.getName();
                elem.addAttribute(qName, text);
            }
        } else {
            if ((attributeCount & ATTR_TYPE_MASK) == ATTR_TYPE_NAME) {
                String nameValue = decodeStringFromAttribute(is, attributeCount);
                elem.addAttribute("name", nameValue);

            } else {
                if ((attributeCount & ATTR_TYPE_MASK) == ATTR_TYPE_INDEX) {
                    int indexNum = decodeNumberFromAttribute(attributeCount);
                    elem.addAttribute("index", Integer.toString(indexNum));
                } else {
                    if ((attributeCount & ATTR_TYPE_MASK) == ATTR_TYPE_COUNT) {
                        int countNum = decodeNumberFromAttribute(attributeCount);
                        elem.addAttribute("count", Integer.toString(countNum));
                    }
                }
            }

        }
        return elem;
    }

    public static Element decodeGroups(Element commandElement, PushbackInputStream is, String commandTag, DescriptorNode commandNode)
            throws InvalidBinaryRCIException {
        boolean isTerminated = false;
        while (!isTerminated) {
            byte[] groupHeader = decodeNumberValue(is);
            if (!isTerminator(groupHeader)) {
                Element group = decodeGroup(groupHeader, is, commandNode);
                commandElement.add(group);
            } else {
                isTerminated = true;
            }
        }
        return (commandElement);
    }

    private static void validateDynamicAttributes(Map<String, Integer> dynamicElements, Element element)
			throws InvalidBinaryRCIException {
    	String name = element.getName();
        String countString = element.attributeValue("count");

        if (element.selectSingleNode("/query_setting") == null) {

            if (!dynamicElements.containsKey(name)) {
                if (countString != null) {
                    try {
                        int count = Integer.parseInt(countString);
                        dynamicElements.put(name, count);
                    } catch (NumberFormatException e) {
                        String msg = "Invalid format for attribute count";
						log.warn(msg);
						throw new InvalidBinaryRCIException(msg);
					}

				} else {
                    dynamicElements.put(name, null);
                }
            } else {
                if (dynamicElements.containsKey(name) && countString != null) {
                    String msg = (dynamicElements.get(name) == null) ? "count attribute was specified but not on the first elemnt"
                            : "count attribute was specified more than once";
					log.warn(msg);
					throw new InvalidBinaryRCIException(msg);
				}
			}

			String indexString = element.attributeValue("index");
			Integer dynamicElement = dynamicElements.get(name);

			if (indexString != null && dynamicElement != null) {
				try {
					int index = Integer.parseInt(indexString);
					if (index > dynamicElement) {
						String msg = "index attribute exceeds the specified count of " + dynamicElements.get(name);
						log.warn(msg);
						throw new InvalidBinaryRCIException(msg);
					}
				} catch (NumberFormatException e) {
					String msg = "Invalid format for attribute index";
					log.warn(msg);
					throw new InvalidBinaryRCIException(msg);
				}
			}
        }
    }

    public static Element decodeDoCommand(Element commandElement, PushbackInputStream is)
            throws InvalidBinaryRCIException {
        //treat content as a lump of text, parsed as xml when possible
        long length = decodeNumberValueAsLong(is);
        String commandElementContent = decodeString(is, length);
        byte[] terminator = decodeNumberValue(is);
        if (!isTerminator(terminator)) {
            String msg = "Exepected a terminator for do_command. Invalid message from device";
            log.info(msg);
            throw new InvalidBinaryRCIException(msg);
        }

        try {
            String toParseCommandElementContent = "<dummy>" + commandElementContent + "</dummy>";
            Document newDocument = DocumentHelper.parseText(toParseCommandElementContent);
            commandElement.setContent(newDocument.getRootElement().content());
        } catch (DocumentException e) {
            log.info("Invalid xml content from device response of do command. Returning as String", e);
            commandElement.setText(commandElementContent);
        }

        return commandElement;
    }

    public static Element decodeGroup(byte[] groupHeader, PushbackInputStream is, DescriptorNode commandNode)
            throws InvalidBinaryRCIException {
        boolean hasAttributes = hasAttributesGroupsCom(groupHeader);
        boolean hasErrors = hasErrors(groupHeader);
        long binId = decodeGenId(groupHeader);
        if (hasErrors) {
            return decodeError(groupHeader, is, IDType.GENID);
        }
        DescriptorNode groupNode = getChildNodeFromBinId(binId, commandNode);
        String groupTag = groupNode.getName();
        Element groupElement = new DefaultElement(groupTag);
        if (hasAttributes) {
            decodeAttributes(groupElement, is, groupNode);
        }
        decodeFields(groupElement, is, groupNode);
        return groupElement;
    }

    public static Element decodeFields(Element groupElement, PushbackInputStream is, DescriptorNode groupNode)
            throws InvalidBinaryRCIException {
        boolean isTerminated = false;
        while (!isTerminated) {
            if (!isNextTerminator(is)) {
                Element fieldElement = decodeField(is, groupNode);
                groupElement.add(fieldElement);
            } else {
                isTerminated = true;
            }
        }
        return groupElement;
    }

    public static Element decodeField(PushbackInputStream is, DescriptorNode groupNode) throws InvalidBinaryRCIException {
        byte[] fieldHeader = decodeNumberValue(is);
        boolean hasAttributes = hasAttributesField(fieldHeader);
        boolean hasError = hasErrors(fieldHeader);
        boolean structureFollow = hasValueStructureFollow(fieldHeader);
        if (hasError) {
            return decodeError(fieldHeader, is, IDType.FIELDID);
        }

        long fieldId = decodeFieldId(fieldHeader);
        DescriptorNode fieldNode = getChildNodeFromBinId(fieldId, groupNode);
        String fieldTag = fieldNode.getName();
        String type = fetchTypeFromNode(fieldNode);
        Element fieldElement = new DefaultElement(fieldTag);
        if (hasAttributes) {
            fieldElement = decodeAttributes(fieldElement, is, fieldNode);
        }
        String fieldText = null;
        if (structureFollow) {
            byte[] fieldTypeHeader = decodeNumberValue(is);
            if (hasErrors(fieldTypeHeader)) {
                fieldElement.add(decodeError(fieldTypeHeader, is, IDType.FIELDTYPEID));
                return fieldElement;
            }

            long fieldType = decodeFieldTypeId(fieldTypeHeader);
            String indicatedType = FieldType.getStringFromInt(fieldType);
            if (!indicatedType.equals(type)) {
                String msg = "Recieved a encoded field structure type that doesn't match what is expected from the descriptor. " +
                        "Recieved " + indicatedType + " execpted " + type;
                log.error(msg);
            }
        }
	
        setFieldText(fieldElement, is, type, fieldNode);
        return fieldElement;
    }

    public static void setFieldText(Element fieldElement, PushbackInputStream is, String type, DescriptorNode fieldNode)
            throws InvalidBinaryRCIException {
        if (isListEncoded(type)) {
            fieldElement = decodeFields(fieldElement, is, fieldNode);
        } else {
            String fieldText = getSimpleFieldText(is, type, fieldNode);
            if (fieldText != null && fieldText.length() != 0) {
                fieldElement.setText(fieldText);
            }
        }
    }

    public static String getSimpleFieldText(PushbackInputStream is, String type, DescriptorNode fieldNode)
            throws InvalidBinaryRCIException {
        long number;
        String fieldText = null;
        if (!isNextNoNum(is)) {
            if (isStringEncoded(type)) {
                fieldText = decodeStringWithLength(is);
            } else if (isNumberEncoded(type)) {
                fieldText = decodeFieldNumber(is, type);
            } else if (isBooleanEncoded(type)) {
                fieldText = decodeBoolean(is, type);
            } else if (isEnumEncoded(type)) {
                long enumId = decodeNumberValueAsLong(is);
                fieldText = fetchEnumFromBinId(enumId, fieldNode);
            } else if (isEnumMultiEncoded(type)) {
                fieldText = decodeEnumMultiField(is, fieldNode);
            } else if (isSignedNumber(type)) {
                number = decodeSignedField(is);
                fieldText = Long.toString(number);
            } else if (isIpv4Encoded(type)) {
                fieldText = decodeIpv4(is);
            } else if (isMacEncoded(type)) {
                fieldText = decodeMac(is);
            } else if (isFloatEncoded(type)) {
                fieldText = decodeFloatField(is);
            } else {
                throw new InvalidBinaryRCIException("Invalid simple field type (" + type + ") for field " + fieldNode.getName());
            }
        }
        return fieldText;
    }

    public static long decodeGenId(byte[] idHeader) {
        long returnValue = 0;
        long longIdHeader = byteArrayToLong(idHeader);
        returnValue = longIdHeader & 0x3F;
        returnValue |= ((longIdHeader & (0x1F << 7)) >> 1);
        returnValue |= ((longIdHeader & (~0x1FFF)) >> 2);
        return returnValue;

    }

    public static long decodeErrorId(byte[] idHeader) {
        long returnValue = 0;
        long longIdHeader = byteArrayToLong(idHeader);
        returnValue = longIdHeader & 0x7FF;
        returnValue |= ((longIdHeader & (~0x1FFF)) >> 2);
        return returnValue;

    }

    public static long decodeFieldId(byte[] idHeader) {
        long returnValue = 0;
        long longIdHeader = byteArrayToLong(idHeader);
        returnValue = longIdHeader & 0x3F;
        returnValue |= ((longIdHeader & (0x07 << 7)) >> 1);
        returnValue |= ((longIdHeader & (0x01 << 11)) >> 2);
        returnValue |= ((longIdHeader & (~0x1FFF)) >> 3);
        return returnValue;

    }

    public static long decodeFieldTypeId(byte[] idHeader) {
        long returnValue = 0;
        long longIdHeader = byteArrayToLong(idHeader);
        returnValue = longIdHeader & 0xFFF;
        returnValue |= ((longIdHeader & (~0x1FFF)) >> 1);
        return returnValue;
    }

    public static boolean isSixthBitSet(byte[] id) {
        int byteToCheck = id.length - 1;
        if ((id[byteToCheck] & SIXTH_BIT_FLAG) == SIXTH_BIT_FLAG) {
            return true;
        }
        return false;
    }

    public static boolean hasAttributesGroupsCom(byte[] id) {
        return isSixthBitSet(id);
    }

    public static boolean hasAttributesField(byte[] id) {

        if (id.length > 1) {
            int twoLeastSignificantBytes = (id[id.length - 2] << 8 | (id[id.length - 1] & 0xFF));
            if ((twoLeastSignificantBytes & FIELD_ATTRIBUTE_MASK) == FIELD_ATTRIBUTE_MASK) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasValueStructureFollow(byte[] id) {
        return isSixthBitSet(id);
    }

    public static boolean hasErrors(byte[] id) {
        if (id.length > 1) {
            int byteToCheck = id.length - 2;
            if ((id[byteToCheck] & BYTE_ERROR_MASK) == BYTE_ERROR_MASK) {
                return true;
            }
        }
        return false;
    }

    public static boolean isWarning(byte[] id) {
        if (id.length > 1) {
            int byteToCheck = id.length - 2;
            if ((id[byteToCheck] & BYTE_WARNING_MASK) == BYTE_WARNING_MASK) {
                return true;
            }
        }
        return false;
    }

    public static String getCommandString(byte[] commandHeader) throws InvalidBinaryRCIException {
        int byteToCheck = commandHeader.length - 1;
        if ((commandHeader[byteToCheck] & COMMAND_MASK) == QUERY_SETTING_FLAG) {
            return "query_setting";
        } else if ((commandHeader[byteToCheck] & COMMAND_MASK) == SET_SETTING_FLAG) {
            return "set_setting";
        } else if ((commandHeader[byteToCheck] & COMMAND_MASK) == QUERY_STATE_FLAG) {
            return "query_state";
        } else if ((commandHeader[byteToCheck] & COMMAND_MASK) == SET_STATE_FLAG) {
            return "set_state";
        } else if ((commandHeader[byteToCheck] & COMMAND_MASK) == QUERY_DESCRIPTOR_FLAG) {
            return "query_descriptor";
        } else if ((commandHeader[byteToCheck] & COMMAND_MASK) == DO_COMMAND_FLAG) {
            return "do_command";
        } else if ((commandHeader[byteToCheck] & COMMAND_MASK) == REBOOT_FLAG) {
            return "reboot";
        } else if ((commandHeader[byteToCheck] & COMMAND_MASK) == SET_FACTORY_FLAG) {
            return "set_factory_default";
        } else {
            String msg = "Unsupported or malformed binary RCI command encountered during decoding here is bad command header " + byteArrayToLong(commandHeader);
            log.info(msg);
            throw new InvalidBinaryRCIException(msg);
        }
    }

    //encodes a command and the total descendants of the command
    public static void encodeCommand(Element rootCommandElement, DescriptorNode nodeForFields,
                                     DescriptorNode nodeForAttributes, ByteArrayOutputStream baos, boolean validate) throws InvalidBinaryRCIException,
            IOException {
        String commandString = rootCommandElement.getName();
        if (errorPresent(rootCommandElement)) {
            encodeError(rootCommandElement, baos, IDType.GENID);
        } else {
            encodeCommandIdWithAttributes(commandString, rootCommandElement.attributes(), false, false, baos, nodeForAttributes);
            if (commandString.toLowerCase().equals("do_command")) {
                encodeDoCommandContent(rootCommandElement, baos);
            } else {
                boolean validateFields = validate ? requiresFieldValidation(commandString) : false;
                try {
                    encodeGroups(rootCommandElement, baos, nodeForFields, validateFields);
                } catch (InvalidBinaryRCIException e) {
                    log.info("Unable to encode command " + commandString + "issue converting rci into binary rci");
                    throw e;
                }
            }
        }
    }


    public static ByteArrayOutputStream encodeAttributes(List<Attribute> attributes, DescriptorNode currentNode)
            throws InvalidBinaryRCIException, IOException {

        ByteArrayOutputStream baosComplete = new ByteArrayOutputStream();

        long size = attributes.size();
        if (size > 0) {
            Attribute firstAttribute = attributes.get(0);
            String attrName = firstAttribute.getName();
            if (size == 1 && (attrName.equals("index") || attrName.equals("name") || attrName.equals("count"))) {
                if (firstAttribute.getName().equals("index")) {
                    String indexString = firstAttribute.getValue();
                    if (indexString == null) {
                        String msg = "unable to process index attribute no index actualy found";
                        log.info(msg);
                        throw new InvalidBinaryRCIException(msg);
                    }
                    long index = Long.parseLong(indexString);
                    DescriptorNode indexNode = getAttributeFromNode(currentNode, "index");
                    validateNumberMinMax(index, indexNode);
                    baosComplete.write(encodeNumberIntoAttribute(ATTR_TYPE_INDEX, index));

                } else if (firstAttribute.getName().equals("count")) {
                    String countString = firstAttribute.getValue();
                    if (countString == null) {
                        String msg = "unable to process count attribute no count actualy found";
                        log.info(msg);
                        throw new InvalidBinaryRCIException(msg);
                    }
                    long count = Long.parseLong(countString);
                    DescriptorNode countNode = getAttributeFromNode(currentNode, "count");
                    validateNumberMinMax(count, countNode);
                    baosComplete.write(encodeNumberIntoAttribute(ATTR_TYPE_COUNT, count));
                } else if (firstAttribute.getName().equals("name")) {
                    String name = firstAttribute.getText();
                    DescriptorNode nameNode = getAttributeFromNode(currentNode, "name");
                    validateStringMinMax(name, nameNode);
                    encodeString(name, true, baosComplete);
                }
            } else {
                TruncatableByteArrayOutputStream attributeBaos = new TruncatableByteArrayOutputStream();

                int numberEncoded = 0;
                for (Attribute attribute : attributes) {
                    int byteArraySizePriorToAttr = -1;
                    try {

                        DescriptorNode attributeNode = getAttributeFromNode(currentNode, attribute.getName());
                        long bin_id = fetchBinIdFromAttribute(attributeNode);
                        byteArraySizePriorToAttr = attributeBaos.size();
                        attributeBaos.write(encodeNumberValue(bin_id));
                        encodeField(attribute, attributeNode, true, attributeBaos);
                        numberEncoded++;
                    } catch (InvalidBinaryRCIException e) {
                        if (e.abortEncoding()) {
                            throw e;
                        }
                        String msg = "Encountered attribute " + attribute.getName() + " That is either not defined in descriptor or has no bin_id";
                        log.debug(msg, e);
                        if (byteArraySizePriorToAttr != -1) {
                            attributeBaos.truncate(byteArraySizePriorToAttr);
                        }
                    } catch (Exception e) {
                        String msg = "Encountered attribute " + attribute.getName() + " that was problematic it was not encoded";
                        log.error(msg);
                        if (byteArraySizePriorToAttr != -1) {
                            attributeBaos.truncate(byteArraySizePriorToAttr);
                        }
                    }


                }
                if (numberEncoded != 0) {
                    baosComplete.write(encodeNumberIntoAttribute(ATTR_TYPE_NORMAL, numberEncoded));
                    baosComplete.write(attributeBaos.toByteArray());
                }
            }
        }
        return baosComplete;
    }

    public static byte[] encodeNumberIntoAttribute(int flag, long number) throws IOException, InvalidBinaryRCIException {
        long result = 0;
        result = number & FIVE_BIT_MASK;
        result |= flag;
        result |= (REMAINING_ATTR_BITS & number) << 2;
        return encodeNumberValue(result);
    }

    public static int decodeNumberFromAttribute(long attribute) {
        int number = 0;
        number = (int) (attribute & FIVE_BIT_MASK);
        number = (int) (number | ((TOP_ATTR_BITS & attribute) >> 2));
        return number;
    }

    public static void encodeFields(Element groupElem, ByteArrayOutputStream baos, DescriptorNode groupNode, boolean validateFields)
            throws InvalidBinaryRCIException, IOException {

        String nodeType = (groupNode.getType() != null && isListEncoded(groupNode.getType())) ? "list" : "group";
        List<Element> fields = groupElem.elements();
        if (validateFields && fields.size() == 0 && (groupElem.attribute("count") == null || groupElem.attribute("index") != null)) {
            String groupName = groupNode.getName();
            String msg = "A set_setting/set_state request for the " + nodeType + " " + groupName + " contains no fields please specify a valid field";
            InvalidBinaryRCIException bRCIE = new InvalidBinaryRCIException(msg);
            log.warn(msg, bRCIE);
            throw bRCIE;
        }
        Map<String, Integer> dynamicLists = new HashMap<String, Integer>();
        for (Element field : fields) {
            if (errorPresent(field)) {
                encodeError(field, baos, IDType.FIELDID);
            } else {
                try {
                    DescriptorNode fieldNode = groupNode.getChildFromString(field.getName());
                    if (fieldNode == null) {
                        String msg = "Unable to find field with name of " + field.getName() + " for " + nodeType + " " + groupNode.getName();
                        log.info(msg);
                        throw new InvalidBinaryRCIException(msg);
                    }
                    if (fieldNode.isDynamic()) {
                        validateDynamicAttributes(dynamicLists, field);
					}
                    long fieldId = fieldNode.getBinId();
                    boolean fieldStructure = needsFieldStructure(field);
                    encodeFieldIdWithAttributes(fieldId, field.attributes(), fieldStructure, baos, fieldNode);
                    encodeField(field, fieldNode, validateFields, baos);
                } catch (InvalidBinaryRCIException e) {
                    String msg = "Problem with field " + field.getName();
                    log.warn(msg);
                    throw e;
                }
            }
        }
        encodeTerminator(baos);
    }

    public static void encodeField(Node field, DescriptorNode fieldNode, boolean validateFields, ByteArrayOutputStream baos)
            throws InvalidBinaryRCIException, IOException {
        String name = field.getName();
        String type = fetchTypeFromNode(fieldNode);
        if (fieldNode.isReadOnly() && validateFields) {
            String msg = "Invalid set_setting/set_state unable to set field " + name + " which is has access of read_only";
            throw new InvalidBinaryRCIException(msg);
        }

        Element errorField = null;
        if (field instanceof Element) {
            errorField = fetchErrorChildElements((Element) field);
        }

        if (errorField != null) {
            encodeError(errorField, baos, IDType.FIELDTYPEID);

        } else {
            if ((field.getText() != null && !field.getText().equals("")) || validateFields || isListEncoded(type)) {
                if (isStringEncoded(type)) {
                    String toEncode = field.getText();
                    if (validateFields) {
                        validateStringMinMax(toEncode, fieldNode);
                    }
                    encodeStringWithLen(toEncode, baos);
                } else if (isNumberEncoded(type)) {
                    String toEncode = field.getText();
                    baos.write(encodeNumberField(toEncode, type, fieldNode, validateFields));
                } else if (isBooleanEncoded(type)) {
                    String toEncode = field.getText();
                    baos.write(encodeBooleanField(toEncode, name));
                } else if (isIpv4Encoded(type)) {
                    String toEncode = field.getText();
                    encodeIpv4(fieldNode, toEncode, baos);
                } else if (isMacEncoded(type)) {
                    String toEncode = field.getText();
                    encodeMacAddr(fieldNode, toEncode, baos);
                } else if (isEnumEncoded(type)) {
                    baos.write(encodeEnumField(field, fieldNode));
                } else if (isSignedNumber(type)) {
                    String toEncode = field.getText();
                    baos.write(encodeSignedField(fieldNode, toEncode, validateFields));
                } else if (isFloatEncoded(type)) {
                    String toEncode = field.getText();
                    baos.write(encodeFloatField(toEncode, fieldNode, validateFields));
                } else if (isEnumMultiEncoded(type)) {
                    encodeEnumMultiField(field, fieldNode, baos);
                } else if (isListEncoded(type)) {
                    encodeFields((Element) field, baos, fieldNode, validateFields);
                }
            } else {
                encodeNoNum(baos);
            }
        }
    }

    public static byte[] encodeFloatField(String floatString, DescriptorNode node, boolean validateFields)
            throws InvalidBinaryRCIException {
        float floatToEncode = Float.parseFloat(floatString);
        if (validateFields) {
            validateFloatMinMax(floatToEncode, node);
        }
        long longFloatToEncode = Float.floatToIntBits(floatToEncode);
        longFloatToEncode = longFloatToEncode & FLOAT_TO_LONG_MASK;

        return encodeNumberValue(longFloatToEncode);
    }

    public static String decodeFloatField(InputStream is) throws InvalidBinaryRCIException {
        int floatBytes = (int) decodeNumberValueAsLong(is);
        float floatNum = Float.intBitsToFloat(floatBytes);
        return Float.toString(floatNum);
    }

    public static byte[] encodeEnumField(Node field, DescriptorNode fieldNode)
            throws InvalidBinaryRCIException {
        String fieldValue = field.getText();
        return encodeEnumValue(fieldValue, fieldNode);
    }

    public static byte[] encodeEnumValue(String fieldValue, DescriptorNode fieldNode)
            throws InvalidBinaryRCIException {
        long numToEncode = fetchEnumForValue(fieldNode, fieldValue);

        return encodeNumberValue(numToEncode);
    }

    public static void encodeEnumMultiField(Node field, DescriptorNode fieldNode, ByteArrayOutputStream baos)
            throws InvalidBinaryRCIException, IOException {
        String fieldValue = field.getText().trim();
        if (fieldValue.equals("")) {
            baos.write(encodeNumberValue(0));
        } else {
            String enumValues[] = fieldValue.split(",");
            baos.write(encodeNumberValue(enumValues.length));
            for (String enumValue : enumValues) {
                enumValue = enumValue.trim();
                baos.write(encodeEnumValue(enumValue, fieldNode));
            }
        }
    }

    public static String decodeEnumMultiField(InputStream is, DescriptorNode node)
            throws InvalidBinaryRCIException {
        long enumSize = decodeNumberValueAsLong(is);
        String elementText = "";
        for (int i = 0; i < enumSize; i++) {
            long enumId = decodeNumberValueAsLong(is);
            String enumText = fetchEnumFromBinId(enumId, node);
            elementText += enumText;
            if (i != enumSize - 1) {
                elementText += ",";
            }
        }
        return elementText;
    }

    public static String decodeFieldNumber(InputStream is, String type)
            throws InvalidBinaryRCIException {
        long number = decodeNumberValueAsLong(is);
        String toReturn = "";
        if (type.equals("uint32")) {
            toReturn = Long.toString(number);
        } else if (type.equals("hex32")) {
            toReturn = (Long.toString(number, 16));
            toReturn = toReturn.toUpperCase();
        } else if (isPrefixHexFormat(type)) {
            toReturn += "0x";
            toReturn += Long.toString(number, 16).toUpperCase();
        }

        return toReturn;
    }

    public static String decodeBoolean(InputStream is, String type)
            throws InvalidBinaryRCIException {
        long number = decodeNumberValueAsLong(is);
        if (number == 0) {
            if (type.equals("boolean")) {
                return "false";
            } else if (type.equals("on_off")) {
                return "off";
            }
        } else if (number == 1) {

            if (type.equals("boolean")) {
                return "true";
            } else if (type.equals("on_off")) {
                return "on";
            }
        }
        throw new InvalidBinaryRCIException("Invalid boolean value decoded should be 0 or 1 and it's " + number);
    }

    public static byte[] encodeBooleanField(String bool, String name)
            throws InvalidBinaryRCIException {
        bool = bool.trim();
        long numToEncode = 0;

        if (bool.toLowerCase().equals("false") || bool.equals("0") || bool.toLowerCase().equals("off")) {
            numToEncode = 0;
        } else if (bool.toLowerCase().equals("true") || bool.equals("1") || bool.toLowerCase().equals("on")) {
            numToEncode = 1;
        } else {
            throw new InvalidBinaryRCIException("Invalid boolean value for field " + name
                    + " should be 0, 1, on, off, true or false it is " + bool);
        }

        return encodeNumberValue(numToEncode);
    }

    public static byte[] encodeNumberField(String num, String type, DescriptorNode node, boolean validateFields)
            throws InvalidBinaryRCIException {
        long toEncode = 0;

        try {
            if (type.equals("uint32")) {
                toEncode = Long.parseLong(num);
                if (validateFields) {
                    validateNumberMinMax(toEncode, node);
				}
            } else if (type.equals("hex32") || isPrefixHexFormat(type)) {
                toEncode = fetchNumberFromHexString(num, type);
                if (validateFields) {
                    validateHexMinMax(num, node, type);
                }
            }
        } catch (Exception e) {
            String name = node.getName();
            if (num == null) {
                num = "null";
            }

            if (e instanceof InvalidBinaryRCIException) {
                throw (InvalidBinaryRCIException) e;
            } else {
                throw new InvalidBinaryRCIException("Invalid field value specified for field with id of " + name + " its value was " + num);
            }
        }

        if (toEncode < 0) {
            throw new InvalidBinaryRCIException("Invalid unsigned number... unsigned number types cannot be negative type of " + type + " was " + num);
        } else if (toEncode > MAX_USIGN_INT) {
            throw new InvalidBinaryRCIException("Invalid unsigned number... unsigned number types cannot exceed 4294967295 type of " + type + " was " + num);
        }

        return encodeNumberValue(toEncode);
    }

    private static void validateNumberMinMax(long number, DescriptorNode node)
            throws InvalidBinaryRCIException {
        String sMax = node.getMax();
        String sMin = node.getMin();
        String nodeName = node.getName();

        if (nodeName != null) {
            if (sMax != null) {
                long max = Long.parseLong(sMax);
                if (number > max) {
                    throw new InvalidBinaryRCIException("Invalid BinaryRCI request node " + nodeName + " with value of " + number + " is over the maximum of " + max);
                }
            }
            if (sMin != null) {
                long min = Long.parseLong(sMin);
                if (number < min) {
                    throw new InvalidBinaryRCIException("Invalid BinaryRCI request node " + nodeName + " with value of " + number + " is below the minimum of " + min);
                }
            }
        }
    }

    private static void validateFloatMinMax(float number, DescriptorNode node)
            throws InvalidBinaryRCIException {
        String sMax = node.getMax();
        String sMin = node.getMin();
        String nodeName = node.getName();

        if (nodeName != null) {
            if (sMax != null) {
                float max = Float.parseFloat(sMax);
                if (number > max) {
                    throw new InvalidBinaryRCIException("Invalid BinaryRCI request node " + nodeName + " with value of " + number + " is over the maximum of " + max);
                }
            }
            if (sMin != null) {
                float min = Float.parseFloat(sMin);
                if (number < min) {
                    throw new InvalidBinaryRCIException("Invalid BinaryRCI request node " + nodeName + " with value of " + number + " is below the minimum of " + min);
                }
            }
        }
    }

    private static long validateHexMinMax(String numberValue, DescriptorNode node, String type)
            throws InvalidBinaryRCIException {
        String sMax = node.getMax();
        String sMin = node.getMin();
        String nodeName = node.getName();
        long toEncode = 0;
        toEncode = fetchNumberFromHexString(numberValue, type);
        if (nodeName != null) {
            if (sMax != null) {
                long max = fetchNumberFromHexString(sMax, type);
                if (toEncode > max) {
                    throw new InvalidBinaryRCIException("Invalid BinaryRCI request node " + nodeName + " with value of " + numberValue + " is over the maximum of " + sMax);
                }
            }
            if (sMin != null) {
                long min = fetchNumberFromHexString(sMin, type);
                if (toEncode < min) {
                    throw new InvalidBinaryRCIException("Invalid BinaryRCI request node " + nodeName + " with value of " + numberValue + " is below the minimum of " + sMin);
                }
            }
        }
        return toEncode;
    }

    public static void encodeDoCommandContent(Element commandElement, ByteArrayOutputStream baos)
            throws InvalidBinaryRCIException, IOException {
        StringBuffer toEncode = new StringBuffer();

        List<Node> nodes;

        nodes = commandElement.selectNodes("./node()");

        for (Node node : nodes) {
            //text nodes are appended as plain text, everything else as xml
            if (node.getNodeType() == Node.TEXT_NODE) {
                if (node.getText().length() > 0) {
                    toEncode.append(node.getText());
                }
            } else {
                toEncode.append(node.asXML());
            }
        }
        encodeString(toEncode.toString(), false, baos);
        encodeTerminator(baos);
    }

    public static void encodeGroups(Element commandElement, ByteArrayOutputStream baos, DescriptorNode commandNode, boolean validateFields)
            throws InvalidBinaryRCIException, IOException {
        List<Element> groups = commandElement.elements();
        if (validateFields && groups.size() == 0) {
            String commandName = commandNode.getName();

            String msg = "A command " + commandName + " was issued with no groups, this is not a valid request. Please provide groups and fields to set";
            InvalidBinaryRCIException bRCIE = new InvalidBinaryRCIException(msg);
            log.warn(msg, bRCIE);
            throw bRCIE;
        }
        Map<String, Integer> dynamicGroups = new HashMap<String, Integer>();
        for (Element group : groups) {
            if (errorPresent(group)) {
                encodeError(group, baos, IDType.GENID);
            } else {
                try {
                    String groupName = group.getName();
                    DescriptorNode groupNode = commandNode.getChildFromString(groupName);
                    if (groupNode == null) {
                        String msg = "Unable to find group with name of " + groupName + " for command node " + commandNode.getName();
                        log.info(msg);
                        throw new InvalidBinaryRCIException(msg);
                    }
                    if (groupNode.isDynamic()) {
                        validateDynamicAttributes(dynamicGroups, group);
					}
                    long groupid = groupNode.getBinId();
                    encodeGroupIdWithAttributes(groupid, group.attributes(), baos, groupNode);
                    encodeFields(group, baos, groupNode, validateFields);
                } catch (InvalidBinaryRCIException e) {
                    String msg = "Error encoding group with name " + group.getName();
                    log.warn(msg);
                    throw e;
                }
            }

        }
        encodeTerminator(baos);
    }

    public static void encodeGroupIdWithAttributes(long id, List<Attribute> attributes, ByteArrayOutputStream baos, DescriptorNode idNode)
            throws InvalidBinaryRCIException, IOException {
        boolean attributeSet = false;
        ByteArrayOutputStream encodedAttribs = encodeAttributes(attributes, idNode);
        if (encodedAttribs.size() > 0) {
            attributeSet = true;
        }
        encodeGenId(id, attributeSet, baos);
        if (attributeSet) {
            baos.write(encodedAttribs.toByteArray());
        }
    }

    public static void encodeFieldIdWithAttributes(long id, List<Attribute> attributes, boolean fieldStructureFollows, ByteArrayOutputStream baos, DescriptorNode fieldNode)
            throws InvalidBinaryRCIException, IOException {
        boolean attributeSet = false;
        ByteArrayOutputStream encodedAttribs = encodeAttributes(attributes, fieldNode);
        if (encodedAttribs.size() > 0) {
            attributeSet = true;
        }

        encodeFieldId(id, attributeSet, fieldStructureFollows, baos);
        if (attributeSet) {
            baos.write(encodedAttribs.toByteArray());
        }

    }

    public static void encodeCommandIdWithAttributes(String commandString, List<Attribute> attributes, boolean error, boolean warning, ByteArrayOutputStream baos, DescriptorNode commandNode)
            throws InvalidBinaryRCIException, IOException {
        boolean attributeSet = false;
        ByteArrayOutputStream encodedAttribs = encodeAttributes(attributes, commandNode);
        if (encodedAttribs.size() > 0) {
            attributeSet = true;
        }
        encodeCommandHeader(commandString, attributeSet, error, warning, baos);
        if (attributeSet) {
            baos.write(encodedAttribs.toByteArray());
        }
    }

    public static void encodeGenId(long id, boolean attribute, ByteArrayOutputStream baos)
            throws IOException, InvalidBinaryRCIException {
        long finalValue = 0;
        finalValue = id & 0x3F;
        if (attribute) {
            finalValue |= SIXTH_BIT_FLAG;
        }
        if (id > 0x3F) {
            finalValue |= (id & (0x1F << 6)) << 1;
        }
        if (id > 0x7FF) {
            finalValue |= (id & (~0x3FF)) << 2;
        }
        baos.write(encodeNumberValue(finalValue));
    }

    public static void encodeErrorId(long id, boolean error, boolean warning, ByteArrayOutputStream baos)
            throws IOException, InvalidBinaryRCIException {
        long finalValue = 0;
        finalValue = id & 0x7FF;

        if (warning) {
            finalValue |= WARNING_MASK;
        }
        if (error) {
            finalValue |= ERROR_MASK;
        }
        if (id > 0x3FF) {
            finalValue |= (id & (~0x3FF)) << 2;
        }

        baos.write(encodeNumberValue(finalValue));
    }

    public static List<Byte> encodeFieldTypeId(long id, List<Byte> bytes)
            throws InvalidBinaryRCIException {
        long finalValue = 0;
        finalValue = id & 0xFFF;
        if (id > 0x7FF) {
            finalValue |= (id & (~0x3FF)) << 1;
        }
        bytes.addAll(encodeNumberValueList(finalValue));
        return bytes;
    }

    public static void encodeFieldId(long id, boolean attribute, boolean fieldStructureFollows, ByteArrayOutputStream baos)
            throws IOException, InvalidBinaryRCIException {

        long finalValue = 0;
        finalValue = id & 0x3F;
        if (fieldStructureFollows) {
            finalValue |= SIXTH_BIT_FLAG;
        }

        if (id > 0x3F) {
            finalValue |= (id & (0x7 << 6)) << 1;
        }

        if (attribute) {
            finalValue |= FIELD_ATTRIBUTE_MASK;
        }

        if (id > 0x1FF) {
            finalValue |= (id & (0x1 << 9)) << 2;
        }

        if (id > 0x3FF) {
            finalValue |= (id & (~0x1FF)) << 3;
        }

        byte[] encodedFieldHeader = encodeNumberValue(finalValue);
        baos.write(encodedFieldHeader);
    }

    public static void encodeStringWithLen(String toEncode, ByteArrayOutputStream baos) throws InvalidBinaryRCIException, IOException {
        encodeString(toEncode, false, baos);
    }

    public static void encodeString(String toEncode, boolean attribute, ByteArrayOutputStream baos)
            throws InvalidBinaryRCIException, IOException {
        if (toEncode == null) {
            toEncode = "";
        }
        byte[] stringBytes;

        try {
            stringBytes = toEncode.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            String msg = "encountered usupported RCI_CHARACTER_ENCODING.... are you running the platform on windows 3.1?";
            log.warn(msg, e);
            throw new InvalidBinaryRCIException(msg, e);
        }

        if (attribute) {
            baos.write(encodeNumberIntoAttribute(ATTR_TYPE_NAME, stringBytes.length));
        } else {
            baos.write(encodeNumberValue(stringBytes.length));

        }

        baos.write(stringBytes);
    }

    private static void validateStringMinMax(String stringToEncode, DescriptorNode node)
            throws InvalidBinaryRCIException {
        String sMax = node.getMax();
        String sMin = node.getMin();
        String nodeName = node.getName();

        if (stringToEncode == null) {
            stringToEncode = "";
        }

        if (nodeName != null) {
            if (sMax != null) {
                long max = Long.parseLong(sMax);
                if (stringToEncode.length() > max) {
                    throw new InvalidBinaryRCIException("Invalid BinaryRCI request node " + nodeName + " with value of " + stringToEncode + " is over the maximum length of " + max);
                }
            }
            if (sMin != null) {
                long min = Long.parseLong(sMin);
                if (stringToEncode.length() < min) {
                    throw new InvalidBinaryRCIException("Invalid BinaryRCI request node " + nodeName + " with value of " + stringToEncode + " is below the minimum length of " + min);
                }
            }
        }
    }

    public static String decodeStringWithLength(InputStream is) throws InvalidBinaryRCIException {
        long length;
        length = decodeNumberValueAsLong(is);

        return decodeString(is, length);
    }

    public static String decodeStringFromAttribute(InputStream is, long attribute)
            throws InvalidBinaryRCIException {
        long length;
        length = decodeNumberFromAttribute(attribute);

        return decodeString(is, length);
    }

    public static String decodeString(InputStream is, long length) throws InvalidBinaryRCIException {
        long maxLength = 2097152;
        if (length < 0 || length > maxLength) {
            throw new InvalidBinaryRCIException("StringSize=" + length + " exceeds maximum(" + maxLength + ") allowed");
        }
        byte[] stringBytes = new byte[(int) length];
        try {
            int failCheck = is.read(stringBytes);
            failCheckInputStream(failCheck);
            String decoded = new String(stringBytes, "ISO-8859-1");
            String escaped = replaceInvalidXMLCharacters(decoded);
            if (!decoded.equals(escaped)) {
                log.warn("Invalid characters in Binary RCI String: {}", decoded);
            }
            return escaped;
        } catch (UnsupportedEncodingException e) {
            String msg = "encountered usupported RCI_CHARACTER_ENCODING";
            log.warn(msg, e);
            throw new InvalidBinaryRCIException(msg, e);
        } catch (IOException e) {
            String msg = "Error decoding string from binary rci stream";
            log.warn(msg);
            throw new InvalidBinaryRCIException(msg, e);
        }
    }

    public static long decodeNumberValueAsLong(InputStream is)
            throws InvalidBinaryRCIException {
        return byteArrayToLong(decodeNumberValue(is));
    }

    public static int decodeNumberValueAsInt(InputStream is)
            throws InvalidBinaryRCIException {
        return byteArrayToInt(decodeNumberValue(is));
    }


    //this can get more efficient if new buffer is kept and reused.


    /**
     * returns the bytes representing a number – so that it can work with 5+ bytes.
     */
    public static byte[] decodeNumberValue(InputStream is)
            throws InvalidBinaryRCIException {
        byte firstByte[] = new byte[1];
        try {
            byte[] totalBytes;
            is.read(firstByte);
            if ((ONE_BYTE_SIZE_MASK & firstByte[0]) == (SPECIAL_NUM_FLAG)) {

                //special case for no number
                return firstByte;
            } else if ((SIZE_FLAG & firstByte[0]) == (SIZE_FLAG)) {
                //special case number takes up more than one byte
                int bytesToReadDecoded = getNumberOfBytesToRead(firstByte[0]);
                byte[] totalNewBytes = new byte[bytesToReadDecoded];
                int failCheck = is.read(totalNewBytes);
                failCheckInputStream(failCheck);
                if (bytesToReadDecoded < 2) {
                    totalBytes = new byte[2];
                    totalBytes[0] = (byte) (firstByte[0] & TWO_BYTE_NUM_MASK);
                    totalBytes[1] = totalNewBytes[0];
                } else {
                    totalBytes = totalNewBytes;
                }
            } else {
                totalBytes = new byte[1];
                totalBytes[0] = (byte) (firstByte[0] & SMALL_NUM_MASK);
            }
            return totalBytes;
        } catch (IOException e) {
            String msg = "Error decoding binary rci number from inputstream";
            log.warn(msg);
            throw new InvalidBinaryRCIException(msg, e);
        }
    }

    public static byte[] encodeNumberValue(long number)
            throws InvalidBinaryRCIException {

        ByteBuffer bBuffer = ByteBuffer.allocate(8);
        bBuffer.putLong(number);
        byte numberArray[] = bBuffer.array();

        if (Long.highestOneBit(number) < 0x80 && number >= 0) {
            byte[] toReturn = new byte[1];
            toReturn[0] = (byte) (numberArray[7] & SMALL_NUM_MASK);
            return toReturn;
        } else if (Long.highestOneBit(number) < 0x2000 && number >= 0) {
            byte[] toReturn = new byte[2];
            toReturn[0] |= ONE_FOLLOW_BYTE_FLAG;
            toReturn[0] |= numberArray[6];
            toReturn[1] = numberArray[7];
            return toReturn;
        } else if (Long.highestOneBit(number) < 0x10000 && number >= 0) {
            byte[] toReturn = new byte[3];
            toReturn[0] |= TWO_FOLLOW_BYTE_FLAG;
            toReturn[1] = numberArray[6];
            toReturn[2] = numberArray[7];
            return toReturn;
        } else if (Long.highestOneBit(number) >= 0x100000000L && number >= 0) {

            if (Long.highestOneBit(number) >= 0x100000000L) {
                byte[] toReturn = new byte[9];
                toReturn[0] |= EIGHT_FOLLOW_BYTE_FLAG;
                toReturn[1] = numberArray[0];
                toReturn[2] = numberArray[1];
                toReturn[3] = numberArray[2];
                toReturn[4] = numberArray[3];
                toReturn[5] = numberArray[4];
                toReturn[6] = numberArray[5];
                toReturn[7] = numberArray[6];
                toReturn[8] = numberArray[7];
                return toReturn;
            } else {
                throw new InvalidBinaryRCIException("Number " + number + " either to large or malformed.");
            }
        } else {
            byte[] toReturn = new byte[5];
            toReturn[0] |= FOUR_FOLLOW_BYTE_FLAG;
            toReturn[1] = numberArray[4];
            toReturn[2] = numberArray[5];
            toReturn[3] = numberArray[6];
            toReturn[4] = numberArray[7];
            return toReturn;

        }
    }

    private static List<Byte> encodeNumberValueList(long number) throws InvalidBinaryRCIException {
        return getByteListFromArray(encodeNumberValue(number));
    }

    public static List<Byte> getByteListFromArray(byte[] array) {
        LinkedList<Byte> list = new LinkedList<Byte>();
        for (byte b : array) {
            list.add(b);
        }
        return list;
    }

    //assumes that unsigned byte is past.
    private static int getNumberOfBytesToRead(byte firstByte)
            throws InvalidBinaryRCIException {
        if ((firstByte & ONE_BYTE_SIZE_MASK) == ONE_FOLLOW_BYTE_FLAG) {
            return 1;
        } else if (((firstByte & SIZE_MASK) == TWO_FOLLOW_BYTE_FLAG)) {
            return 2;
        } else if (((firstByte & SIZE_MASK) == FOUR_FOLLOW_BYTE_FLAG)) {
            return 4;
        } else if (((firstByte & SIZE_MASK) == EIGHT_FOLLOW_BYTE_FLAG)) {
            return 8;
        } else if ((firstByte & SIZE_MASK) == SPECIAL_NUM_FLAG) {
            return 1;
        }
        throw new InvalidBinaryRCIException("Invalid number encoding unable to decode number lead byte was " + firstByte);
    }


    private static long byteArrayToLong(byte[] bytes) {
        long value = 0L;
        for (int i = 0; i < bytes.length; i++) {
            value = (value << 8) + (bytes[i] & 0xFF);
        }
        return value;
    }


    private static int byteArrayToInt(byte[] bytes) {
        int value = 0;
        for (int i = 0; i < bytes.length; i++) {
            value = (value << 8) + (bytes[i] & 0xFF);
        }
        return value;
    }

    public static long fetchEnumForValue(DescriptorNode fieldNode, String fieldValue)
            throws InvalidBinaryRCIException {
        DescriptorNode valueNode;
        valueNode = fieldNode.getChildFromString(fieldValue);
        if (valueNode == null) {
            String msg = "unable to retrieve enum for field of " + fieldNode.getName() + " with value of " + fieldValue + " request or descriptor is probably malformed";
            log.warn(msg);
            throw new InvalidBinaryRCIException(msg, false);
        }
        return valueNode.getBinId();
    }

    public static DescriptorNode getAttributeFromNode(DescriptorNode parentNode, String attributeName)
            throws InvalidBinaryRCIException {
        if (parentNode != null) {
            for (DescriptorNode attribute : parentNode.getAttributes()) {
                if (attribute.getName().equals(attributeName)) {
                    return attribute;
                }
            }
        }
        String msg = "Unable to find attribute with name of " + attributeName;
        log.info(msg);
        throw new InvalidBinaryRCIException(msg, false);
    }

    public static long fetchBinIdFromAttribute(DescriptorNode currentNode)
            throws InvalidBinaryRCIException {
        Long binId;
        binId = currentNode.getBinId();
        if (binId == null) {
            String msg = "Unable to find binId for element with name of " + currentNode.getName();
            log.info(msg);
            throw new InvalidBinaryRCIException(msg, false);
        }
        return binId;
    }

    public static String fetchEnumFromBinId(long binId, DescriptorNode fieldNode)
            throws InvalidBinaryRCIException {
        DescriptorNode valueNode;
        valueNode = fieldNode.getChildFromBinId(binId);
        if (valueNode == null) {
            String msg = "Unable to find enum for element with name of " + fieldNode.getName() + "and bin id of " + binId;
            log.info(msg);
            throw new InvalidBinaryRCIException(msg);
        }
        return valueNode.getName();
    }

    public static DescriptorNode getChildNodeFromBinId(long binId, DescriptorNode commandNode)
            throws InvalidBinaryRCIException {
        DescriptorNode childNode;

        childNode = commandNode.getChildFromBinId(binId);
        if (childNode == null) {
            String msg = "Unable to find name of field or group that's binary id " + binId + " and parent is " + commandNode.getName();
            log.info(msg);
            throw new InvalidBinaryRCIException(msg);
        }
        return childNode;
    }

    public static String fetchTypeFromNode(DescriptorNode currentNode)
            throws InvalidBinaryRCIException {
        String type;
        type = currentNode.getType();
        if (type == null) {
            String msg = "Unable to type for descriptor entity with name" + currentNode.getName();
            log.info(msg);
            throw new InvalidBinaryRCIException(msg);
        }
        return type;
    }

    public static String fetchGroupIdFromDescriptor() {
        return "";
    }

    private static boolean isNumberEncoded(String type) {
        if (type.equals("uint32")
                || type.equals("hex32")
                || type.equals("0x_hex32")
                || type.equals("0xhex32")
                || type.equals("0xhex")) {
            return true;
        }
        return false;
    }

    private static boolean isStringEncoded(String type) {
        if (type.equals("string")
                || type.equals("multiline_string")
                || type.equals("password")
                || type.equals("fqdnv4")
                || type.equals("fqdnv6")
                || type.equals("multi")
                || type.equals("datetime")
                || type.equals("file_name")
                || type.equals("raw_data")
                || type.equals("ref_enum")) {
            return true;
        }
        return false;

    }

    private static boolean isPrefixHexFormat(String type) {
        if (type.equals("0x_hex32") || type.equals("0xhex32") || type.equals("0xhex")) {
            return true;
        }
        return false;
    }

    private static boolean isFloatEncoded(String type) {
        if (type.equals("float")) {
            return true;
        }
        return false;
    }

    private static boolean isEnumEncoded(String type) {
        if (type.equals("enum")) {
            return true;
        }
        return false;
    }

    private static boolean isEnumMultiEncoded(String type) {
        if (type.equals("enum_multi")) {
            return true;
        }
        return false;
    }

    private static boolean isBooleanEncoded(String type) {
        if (type.equals("boolean") || type.equals("on_off")) {
            return true;
        }
        return false;
    }

    private static boolean isSignedNumber(String type) {
        if (type.equals("int32")) {
            return true;
        }
        return false;
    }

    private static boolean isIpv4Encoded(String type) {
        if (type.equals("ipv4")) {
            return true;
        }
        return false;
    }

    private static boolean isIpv6Encoded(String type) {
        if (type.equals("ipv6")) {
            return true;
        }
        return false;
    }

    private static boolean isMacEncoded(String type) {
        if (type.equals("mac_addr")) {
            return true;
        }
        return false;
    }

    private static boolean isListEncoded(String type) {
        if (type.equals("list")) {
            return true;
        }
        return false;
    }

    private static String toHex(byte[] bytes) {
        String hexString = Hex.encodeHexString(bytes);
        return Arrays.toString(hexString.split("(?<=\\G..)"));
    }

    private static String mapToCorrectTag(String tagToAssociated) {
        if (tagToAssociated.equals("set_setting")) {
            return "query_setting";
        } else if (tagToAssociated.equals("set_state")) {
            return "query_state";
        } else {
            return tagToAssociated;
        }
    }

    public static void encodeIpv4(DescriptorNode field, String ipv4add, ByteArrayOutputStream baos)
            throws InvalidBinaryRCIException, IOException {
        if (ipv4add != null && IPv4_REGEX.matcher(ipv4add).find()) {
            try {
                baos.write(encodeNumberValue(0x04));
                InetAddress ia = Inet4Address.getByName(ipv4add);
                baos.write(ia.getAddress());
            } catch (UnknownHostException e) {
                throw new InvalidBinaryRCIException("Unable to transform provided ipv4 addr into binary", e);
            }
        } else {
            String fieldId = field.getName();
            if (ipv4add == null || ipv4add.equals("")) {
                ipv4add = "none provided";
            }
            throw new InvalidBinaryRCIException("The ipv4 address of: " + ipv4add + " provided for field with id: "
                    + fieldId + " is not a valid ipv4 address");
        }
    }

    public static String decodeIpv4(InputStream is) throws InvalidBinaryRCIException {
        byte ipv4addr[] = new byte[4];

        try {
            // skip the length prefix
            decodeNumberValue(is);
            int failCheck = is.read(ipv4addr);
            failCheckInputStream(failCheck);
            InetAddress ia = Inet4Address.getByAddress(ipv4addr);
            return ia.toString().replace("/", "");
        } catch (IOException e) {
            throw new InvalidBinaryRCIException("ipv4 address is not as expected, cannot decode it", e);
        }
    }


    public static void encodeMacAddr(DescriptorNode field, String mac, ByteArrayOutputStream baos)
            throws InvalidBinaryRCIException, IOException {
        mac = mac.toLowerCase();
        if (mac != null && MAC_REGEX.matcher(mac).find()) {
            try {
                baos.write(encodeNumberValue(0x06));
                String sBytes[] = mac.split("[:-]");
                byte toWrite[] = new byte[6];
                for (int i = 0; i < toWrite.length; i++) {
                    toWrite[i] = (byte) (Integer.parseInt(sBytes[i], 16) & 0xFF);
                }
                baos.write(toWrite);
            } catch (UnknownHostException e) {
                throw new InvalidBinaryRCIException("Unable to transform provided ipv4 addr into binary", e);
            }
        } else {
            String fieldId = field.getName();
            if (mac == null || mac.equals("")) {
                mac = "none provided";
            }
            throw new InvalidBinaryRCIException("The mac address of: " + mac + " provided for field with id: "
                    + fieldId + " is not a valid mac address");
        }
    }

    public static String decodeMac(InputStream is) throws InvalidBinaryRCIException {
        byte macAddr[] = new byte[6];
        try {
            // skip the length prefix
            decodeNumberValue(is);
            int failCheck = is.read(macAddr);
            failCheckInputStream(failCheck);
            StringBuilder toReturn = new StringBuilder(18);
            for (byte b : macAddr) {
                if (toReturn.length() > 0) {
                    toReturn.append(':');
                }
                toReturn.append(String.format("%02x", b));
            }
            return toReturn.toString();
        } catch (IOException e) {
            throw new InvalidBinaryRCIException("ipv4 address is not as expected, cannot decode it", e);
        }
    }

    public static byte[] encodeSignedField(DescriptorNode node, String signedStr, boolean validateFields)
            throws InvalidBinaryRCIException {
        Long signedNum;

        try {
            signedNum = Long.parseLong(signedStr);
            String type = node.getType();
            if (type == null) {
                type = "None provided";
            }
            if (node.getMin() == null && (signedNum) < 0) {
                throw new InvalidBinaryRCIException("Invalid BinaryRCI request node " + node.getName()
                        + " with value of " + signedNum + " is below the default int32 minimum of 0");
            }
            if (validateFields) {
                validateNumberMinMax(signedNum, node);
            }
            if (signedNum < -2147483648L) {
                throw new InvalidBinaryRCIException("Invalid signed number. Signed number types cannot be less than" +
                        " -2147483648 type of " + type + " was " + signedNum);
            } else if (signedNum > 2147483647L) {
                throw new InvalidBinaryRCIException("Invalid signed number... signed number types cannot exceed " +
                        "2147483647 type of " + type + " was " + signedNum);
            }
        } catch (Exception e) {
            String name = node.getName();
            if (signedStr == null) {
                signedStr = "null";
            }

            if (e instanceof InvalidBinaryRCIException) {
                throw (InvalidBinaryRCIException) e;
            } else {
                throw new InvalidBinaryRCIException("Invalid field value specified for field with id of " + name + " its value was " + signedStr);
            }
        }


        return encodeNumberValue(signedNum);
    }

    public static int decodeSignedField(InputStream is)
            throws InvalidBinaryRCIException {
        byte[] signedNum = decodeNumberValue(is);
        return byteArrayToInt(signedNum);
    }

    //has nothing to do with presence of fields or attributes. it just looks at the name of the element.
    public static boolean errorPresent(Element parentElement) {
        String name = parentElement.getName().toLowerCase();
        if (!name.equals("error") && !name.equals("warning")) {
            return false;
        }
        return true;
    }

    public static boolean isWarning(Element parentElement) {
        String name = parentElement.getName().toLowerCase();
        if (name.equals("warning")) {
            return true;
        }
        return false;
    }


    public static String fetchErrorDesc(Element errorElement) {
        Element description = errorElement.element("desc");
        if (description != null) {
            return description.getTextTrim();
        }
        return "";
    }

    public static String fetchHint(Element errorElement) {
        Element description = errorElement.element("hint");
        if (description != null) {
            return description.getTextTrim();
        }
        return "";
    }


    public static boolean needsFieldStructure(Element field) {
        if (fetchErrorChildElements(field) != null) {
            return true;
        }
        return false;
    }

    public static Element fetchErrorChildElements(Element field) {
        Element error = field.element("error");
        if (error != null) {
            return error;
        }
        Element warning = field.element("warning");
        if (warning != null) {
            return warning;
        }
        return null;
    }

    public static void encodeError(Element errorElement, ByteArrayOutputStream baos, IDType idType)
            throws InvalidBinaryRCIException, IOException {
        long errorId = fetchErrorId(errorElement);
        boolean isWarning = isWarning(errorElement);
        encodeErrorId(errorId, true, isWarning, baos);
        String errorDesc = fetchErrorDesc(errorElement);
        encodeStringWithLen(errorDesc, baos);
        String hint = fetchHint(errorElement);
        encodeStringWithLen(hint, baos);
    }

    public static Element decodeError(byte[] idHeader, InputStream is, IDType idType)
            throws InvalidBinaryRCIException {
        Element errorwarn;
        boolean warning = isWarning(idHeader);
        long errorIdNum = -1;
        errorIdNum = decodeErrorId(idHeader);

        if (!warning) {
            errorwarn = new DefaultElement("error");
        } else {
            errorwarn = new DefaultElement("warning");
        }
        if (errorIdNum != -1) {
            String errorIdNumStr = String.valueOf(errorIdNum);
            errorwarn.addAttribute("id", errorIdNumStr);
        }
        String desc = decodeStringWithLength(is);
        String hint = decodeStringWithLength(is);



        if (desc != null && !desc.equals("")) {
            Element description = new DefaultElement("desc");
            description.setText(desc);
            errorwarn.add(description);
        }
        if (hint != null && !hint.equals("")) {
            Element hintElem = new DefaultElement("hint");
            hintElem.setText(hint);
            errorwarn.add(hintElem);
        }


        return errorwarn;
    }

    public static long fetchErrorId(Element errorElement) {
        Attribute id = errorElement.attribute("id");
        String stringId = id.getValue();
        return Long.parseLong(stringId);
    }

    public static byte[] toByteArray(List<Byte> bytes) {
        byte[] array = new byte[bytes.size()];
        int i = 0;
        for (Byte tempByte : bytes) {
            array[i] = tempByte;
            i++;
        }
        return array;
    }

    private static void encodeTerminator(ByteArrayOutputStream baos) {
        baos.write(SINGLE_BYTE_TERMINATOR_VALUE);
    }

    private static void encodeNoNum(ByteArrayOutputStream baos) {
        baos.write(SINGLE_BYTE_NO_NUM_VALUE);
    }

    public static boolean isNoNum(byte[] potentialNoNum) {
        if (potentialNoNum.length != 1) {
            return false;
        }

        if (potentialNoNum[0] == SINGLE_BYTE_NO_NUM_VALUE) {
            return true;
        }
        return false;
    }

    public static boolean isNextTerminator(PushbackInputStream is)
            throws InvalidBinaryRCIException {
        boolean isTerm = false;
        byte[] nextNum = new byte[1];
        try {
            int failCheck = is.read(nextNum);
            failCheckInputStream(failCheck);
            isTerm = isTerminator(nextNum);
            if (!isTerm) {
                is.unread(nextNum);
            }
        } catch (IOException e) {
            throw new InvalidBinaryRCIException("Problem with inputstream while decoding", e);
        }
        return isTerm;
    }

    public static boolean isNextNoNum(PushbackInputStream is)
            throws InvalidBinaryRCIException {
        byte[] nextNum = new byte[1];
        boolean isNoNum = false;
        try {
            int failCheck = is.read(nextNum);
            failCheckInputStream(failCheck);
            isNoNum = isNoNum(nextNum);
            if (!isNoNum) {
                is.unread(nextNum);
            }
        } catch (IOException e) {
            throw new InvalidBinaryRCIException("Problem with inputstream while decoding", e);
        }
        return isNoNum;
    }

    public static boolean isTerminator(byte[] potentialTerminator) {
        if (potentialTerminator.length != 1) {
            return false;
        }

        if (potentialTerminator[0] == SINGLE_BYTE_TERMINATOR_VALUE) {
            return true;
        }
        return false;
    }

    public static void failCheckInputStream(int toCheck)
            throws InvalidBinaryRCIException {
        if (toCheck == -1) {
            throw new InvalidBinaryRCIException("Unexecpted end of device input encoutered ");
        }
    }

    public static String mapCommand(String command) {
        if (command.equals("set_state")) {
            return "query_state";
        } else if (command.equals("set_setting")) {
            return "query_setting";
        }
        return command;
    }

    private static boolean requiresFieldValidation(String command) {
        if (command.equals("set_state") || command.equals("set_setting")) {
            return true;
        }
        return false;
    }

    private static long fetchNumberFromHexString(String hex, String type)
            throws InvalidBinaryRCIException {
        long num = 0;
        if (type.equals("hex32") || isPrefixHexFormat(type)) {
            if (isPrefixHexFormat(type)) {
                Matcher preHex = OXHEX_PREFIX.matcher(hex.toLowerCase());
                if (!preHex.matches()) {
                    String msg = "Invalid hex provided. Type is " + type + " value provided was " + hex + " please check formating and preface hex values with 0x";
                    throw new InvalidBinaryRCIException(msg);
                }
                hex = hex.substring(2);
            }
            num = Long.parseLong(hex, 16);
        }

        return num;
    }

    private static void addAppendListToBAOS(List<Byte> bytes, ByteArrayOutputStream baos) {
        for (Byte bite : bytes) {
            baos.write(bite.byteValue());
        }

    }

    private static String replaceInvalidXMLCharacters(String raw) {
        String xml10pattern = "[^" + "\u0009\r\n" + "\u0020-\uD7FF" + "\uE000-\uFFFD" + "\ud800\udc00-\udbff\udfff" + "]";
        return raw.replaceAll(xml10pattern, "?");
    }
}
