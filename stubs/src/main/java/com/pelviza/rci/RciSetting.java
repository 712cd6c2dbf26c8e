// Stand-in for the maker's RCI library: a device's settings (or state) as an XML tree that
// answers query_setting/query_state and applies set_setting, checked against the RCI descriptor.
package com.pelviza.rci;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * RCI settings helpers.
 */
public final class RciSetting {

    private RciSetting() {
    }

    /**
     * A field being set: its group, name and descriptor type. Handed to the
     * {@link PasswordTransformer}.
     */
    public static final class ValueField {

        private final String group;
        private final String name;
        private final String type;

        public ValueField(String group, String name, String type) {
            this.group = group;
            this.name = name;
            this.type = type;
        }
    }

    /**
     * A settings document ({@code <query_setting><group [index=".."]><field>value</field>..}, or
     * the same under {@code <query_state>}) with the descriptor it is checked against.
     *
     * Errors use the shape {@code <error id=".."><desc>..</desc><hint>..</hint></error>}:
     * id 1 unknown group (hint: group name), id 2 unknown field (hint: field name), both placed
     * where the group or field would be; id 3 invalid value, placed inside the field element with
     * the reason as hint.
     */
    public static class SettingTree {

        public static final int ERROR_UNKNOWN_GROUP = 1;
        public static final int ERROR_UNKNOWN_FIELD = 2;
        public static final int ERROR_INVALID_VALUE = 3;

        private final Element root;
        private final Element descriptor;
        private final JunitValidator validator;
        private final PasswordTransformer passwordTransformer;

        /**
         * @param settingsXml the settings, root {@code <query_setting>} or {@code <query_state>}
         * @param descriptorXml the descriptor ({@code <query_descriptor>} wrapper or the
         *        {@code <descriptor element="query_setting">} itself), or null for no checks
         * @param validator checks values against descriptor elements
         * @param passwordTransformer turns password values into what is stored; null stores them
         *        as sent
         * @throws DocumentException if either XML does not parse
         */
        public SettingTree(String settingsXml, String descriptorXml, JunitValidator validator,
                PasswordTransformer passwordTransformer) throws DocumentException {
            if (settingsXml == null) {
                throw new DocumentException("No settings XML");
            }
            this.root = DocumentHelper.parseText(settingsXml).getRootElement();
            this.descriptor = descriptorXml == null ? null
                    : topDescriptor(DocumentHelper.parseText(descriptorXml).getRootElement(), root.getName());
            this.validator = validator != null ? validator : new JunitValidator();
            this.passwordTransformer = passwordTransformer;
        }

        public SettingTree(String settingsXml, String descriptorXml, JunitValidator validator)
                throws DocumentException {
            this(settingsXml, descriptorXml, validator, null);
        }

        /**
         * Answers a query. The reply is named like the request and holds copies of the requested
         * groups: all groups when the request has no children; otherwise each requested group
         * (every instance when the request gives no attributes, else the instances whose
         * attributes match, a missing index counting as 1), cut down to the requested fields
         * when the request group has children. Unknown groups give error 1, unknown fields
         * error 2.
         */
        public Element query(Element request) {
            Element reply = DocumentHelper.createElement(request != null ? request.getName() : root.getName());
            List<Element> wanted = request != null ? elements(request) : new ArrayList<Element>();
            if (wanted.isEmpty()) {
                for (Element group : elements(root)) {
                    reply.add(group.createCopy());
                }
                return reply;
            }
            for (Element wantedGroup : wanted) {
                List<Element> groups = findGroups(wantedGroup);
                if (groups.isEmpty()) {
                    reply.add(error(ERROR_UNKNOWN_GROUP, kind() + " group unknown", wantedGroup.getName()));
                    continue;
                }
                for (Element group : groups) {
                    if (elements(wantedGroup).isEmpty()) {
                        reply.add(group.createCopy());
                        continue;
                    }
                    Element replyGroup = reply.addElement(group.getName());
                    copyAttributes(group, replyGroup);
                    for (Element wantedField : elements(wantedGroup)) {
                        Element field = group.element(wantedField.getName());
                        if (field == null) {
                            replyGroup.add(error(ERROR_UNKNOWN_FIELD, kind() + " field unknown", wantedField.getName()));
                        } else {
                            replyGroup.add(field.createCopy());
                        }
                    }
                }
            }
            return reply;
        }

        /**
         * Applies a set_setting request and returns the {@code <set_setting>} reply. Each
         * request group is matched to the first settings group of that name whose attributes
         * match (missing index = 1); it must exist in the settings and, with a descriptor, in the
         * descriptor, else error 1. Each field must be in the group's descriptor (without a
         * descriptor: in the settings group), else error 2; a field the descriptor knows but the
         * settings lack is added. Values are checked by the {@link JunitValidator}; a bad value
         * leaves the field unchanged and gives {@code <field><error id="3">..</error></field>}.
         * Password-type values are stored through the {@link PasswordTransformer}. Good fields
         * are changed and answered by an empty {@code <field/>}, or, for passwords with
         * {@code embedTransformed}, by one holding the stored value. Fields with child elements
         * (lists) replace the stored content as sent. Groups are answered with the request's
         * attributes.
         */
        public Element handleSetAndValidateAgainstDescriptor(Element setSetting, boolean embedTransformed) {
            Element reply = DocumentHelper.createElement("set_setting");
            for (Element requestGroup : elements(setSetting)) {
                String groupName = requestGroup.getName();
                Element groupDescriptor = descriptor == null ? null : findDescriptor(descriptor, groupName);
                List<Element> groups = findGroups(requestGroup);
                if (groups.isEmpty() || (descriptor != null && groupDescriptor == null)) {
                    reply.add(error(ERROR_UNKNOWN_GROUP, "Settings group unknown", groupName));
                    continue;
                }
                Element group = groups.get(0);
                Element replyGroup = reply.addElement(groupName);
                copyAttributes(requestGroup, replyGroup);
                for (Element requestField : elements(requestGroup)) {
                    setField(group, groupDescriptor, requestField, replyGroup, embedTransformed);
                }
            }
            return reply;
        }

        private void setField(Element group, Element groupDescriptor, Element requestField, Element replyGroup,
                boolean embedTransformed) {
            String name = requestField.getName();
            Element field = group.element(name);
            Element fieldDescriptor = null;
            boolean known = field != null;
            if (groupDescriptor != null) {
                fieldDescriptor = childNamed(groupDescriptor, "element", "name", name);
                known = fieldDescriptor != null || childNamed(groupDescriptor, "descriptor", "element", name) != null;
            }
            if (!known) {
                replyGroup.add(error(ERROR_UNKNOWN_FIELD, "Settings field unknown", name));
                return;
            }
            Element replyField = replyGroup.addElement(name);
            copyAttributes(requestField, replyField);
            if (!elements(requestField).isEmpty()) {
                if (field == null) {
                    field = group.addElement(name);
                }
                field.clearContent();
                for (Element child : elements(requestField)) {
                    field.add(child.createCopy());
                }
                return;
            }
            String value = requestField.getText();
            if (fieldDescriptor != null) {
                String problem = validator.validate(fieldDescriptor, value);
                if (problem != null) {
                    replyField.add(error(ERROR_INVALID_VALUE, "Invalid value", problem));
                    return;
                }
                String type = fieldDescriptor.attributeValue("type");
                if ("password".equals(type) && passwordTransformer != null) {
                    value = passwordTransformer.transformPassword(
                            new ValueField(group.getName(), name, type), value);
                    if (embedTransformed) {
                        replyField.setText(value);
                    }
                }
            }
            if (field == null) {
                field = group.addElement(name);
            }
            field.setText(value);
        }

        /** Returns the settings, with the changes made, as XML (root {@code <query_setting>}). */
        public String asXML() {
            return root.asXML();
        }

        private String kind() {
            return "query_state".equals(root.getName()) ? "State" : "Settings";
        }

        /** The settings groups named like the request group whose attributes match its own. */
        private List<Element> findGroups(Element requestGroup) {
            List<Element> found = new ArrayList<Element>();
            for (Element group : elements(root)) {
                if (!group.getName().equals(requestGroup.getName())) {
                    continue;
                }
                boolean matches = true;
                for (Attribute attr : attributes(requestGroup)) {
                    String value = group.attributeValue(attr.getName());
                    if (value == null && "index".equals(attr.getName())) {
                        value = "1";
                    }
                    matches &= attr.getValue().equals(value);
                }
                if (matches) {
                    found.add(group);
                }
            }
            return found;
        }

        /** The {@code <descriptor element=name>} for the settings root, or the document root. */
        private static Element topDescriptor(Element descriptorRoot, String rootName) {
            if (rootName.equals(descriptorRoot.attributeValue("element"))) {
                return descriptorRoot;
            }
            Element top = findDescriptor(descriptorRoot, rootName);
            return top != null ? top : descriptorRoot;
        }

        /** The shallowest {@code <descriptor element=name>} below the given one. */
        private static Element findDescriptor(Element from, String name) {
            Deque<Element> queue = new ArrayDeque<Element>(elements(from, "descriptor"));
            while (!queue.isEmpty()) {
                Element d = queue.poll();
                if (name.equals(d.attributeValue("element"))) {
                    return d;
                }
                queue.addAll(elements(d, "descriptor"));
            }
            return null;
        }

        private static Element childNamed(Element parent, String tag, String attribute, String value) {
            for (Element child : elements(parent, tag)) {
                if (value.equals(child.attributeValue(attribute))) {
                    return child;
                }
            }
            return null;
        }

        private static void copyAttributes(Element from, Element to) {
            for (Attribute attr : attributes(from)) {
                to.addAttribute(attr.getName(), attr.getValue());
            }
        }

        // The loops go through Object so that the code compiles against dom4j 1.6.1 (raw lists)
        // and 2.x (typed lists) alike.
        private static List<Element> elements(Element parent) {
            return elements(parent, null);
        }

        private static List<Element> elements(Element parent, String name) {
            List<Element> list = new ArrayList<Element>();
            for (Object o : name == null ? parent.elements() : parent.elements(name)) {
                list.add((Element) o);
            }
            return list;
        }

        private static List<Attribute> attributes(Element element) {
            List<Attribute> list = new ArrayList<Attribute>();
            for (Object o : element.attributes()) {
                list.add((Attribute) o);
            }
            return list;
        }

        private static Element error(int id, String desc, String hint) {
            Element error = DocumentHelper.createElement("error");
            error.addAttribute("id", Integer.toString(id));
            error.addElement("desc").setText(desc);
            error.addElement("hint").setText(hint);
            return error;
        }
    }
}
