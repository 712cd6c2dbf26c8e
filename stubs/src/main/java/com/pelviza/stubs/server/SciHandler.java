// Stand-in cloud server: /ws/sci, the server command interface.
package com.pelviza.stubs.server;

import java.util.concurrent.TimeoutException;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Answers {@code POST /ws/sci}. Each operation under a {@code send_message} (or an operation
 * given directly under {@code sci_request}) runs against every device of its {@code targets}
 * through the {@link CloudServer.SciOperation} registered for its element name; the answers come
 * back per device in the same order, errors as {@code <error id=".."><desc>..</desc></error>}
 * (id 4 when the operation failed or the device did not answer in time).
 * The send_message's {@code cache} attribute goes to each operation; with one other than "false"
 * the operation runs for a disconnected device too. The reply is compact: the line breaks and
 * indents between the devices' elements are left out.
 */
class SciHandler implements WebServer.Handler {
    private final CloudServer server;

    SciHandler(CloudServer server) {
        this.server = server;
    }

    @Override
    public void handle(Exchange ex) throws Exception {
        Element request = DocumentHelper.parseText(ex.body()).getRootElement();
        Document reply = DocumentHelper.createDocument();
        Element root = reply.addElement("sci_reply").addAttribute("version", "1.0");
        for (Object o : request.elements()) {
            Element command = (Element) o;
            if (command.getName().equals("send_message")) {
                Element targets = command.element("targets");
                Element out = root.addElement("send_message");
                for (Object op : command.elements()) {
                    if (op != targets) {
                        ((Element) op).addAttribute("cache", command.attributeValue("cache"));
                        run(targets, (Element) op, out);
                    }
                }
            } else {
                run(command.element("targets"), command, root.addElement(command.getName()));
            }
        }
        reply.selectNodes("//text()[normalize-space() = '' and contains(., '\n')]").forEach(Node::detach);
        ex.reply(200, "text/xml", reply.asXML());
    }

    private void run(Element targets, Element operation, Element out) {
        for (Object t : targets.elements("device")) {
            String id = ((Element) t).attributeValue("id");
            Element device = out.addElement("device").addAttribute("id", id);
            CloudServer.SciOperation handler = server.sciOperation(operation.getName());
            DeviceRecord record = server.device(id);
            try {
                if (handler == null) {
                    error(device, 1, "Unsupported operation: " + operation.getName());
                } else if (record == null) {
                    error(device, 2, "Device not found");
                } else if (!record.connected && operation.attributeValue("cache", "false").equals("false")) {
                    error(device, 3, "Device not connected");
                } else {
                    device.add(handler.run(record, operation.createCopy()));
                }
            } catch (Exception e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                error(device, 4, cause instanceof TimeoutException ? "Device did not answer in time"
                        : String.valueOf(cause.getMessage()));
            }
        }
    }

    static Element error(Element parent, int id, String desc) {
        Element error = parent.addElement("error").addAttribute("id", String.valueOf(id));
        error.addElement("desc").setText(desc);
        return error;
    }
}
