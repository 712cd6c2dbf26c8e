package com.pelviza.edpsim;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.commons.ByteUtil;
import com.pelviza.commons.DeviceID;
import com.pelviza.commons.MacAddress;
import com.pelviza.edpsim.main.LocalMain;
import com.pelviza.rci.JunitValidator;
import com.pelviza.rci.RciSetting;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;

/** The rules the device jobs rest on: IDs, MAC addresses, compression, settings, usage. */
class LibraryRulesTest {

    @Test
    void deviceIdFormsNextAndMacAddress() {
        DeviceID id = DeviceID.from("000000FF-FF000001");
        assertEquals("00000000-00000000-000000FF-FF000001", id.toString());
        assertEquals(id, DeviceID.from("00000000-00000000-000000ff-ff000001"));
        assertEquals("00000000-00000000-000000FF-FF000002", id.next().toString());
        assertEquals("00000000-00000001-00000000-00000000",
                DeviceID.from("FFFFFFFF-FFFFFFFF").next().toString());
        assertEquals(16, id.getBytes().length);
        assertEquals("aa:bb:cc:dd:ee:ff",
                MacAddress.from(DeviceID.from("00000000-00000000-AABBCCFF-FFDDEEFF")).toString());
    }

    @Test
    void compressionRoundTrips() throws Exception {
        byte[] data = "<rci_request><query_setting/></rci_request>".repeat(20).getBytes();
        assertArrayEquals(data, ByteUtil.decompress(ByteUtil.compress(data)));
        assertArrayEquals(data, ByteUtil.decompressWith9WindowBits(ByteUtil.compressWith9WindowBits(data)));
        assertArrayEquals(new byte[] { 0x0A, (byte) 0xFF }, ByteUtil.hexStringToByteArray("0aFF"));
    }

    @Test
    void settingTreeQueriesAndSetsCheckedAgainstTheDescriptor() throws Exception {
        String settings = "<query_setting><serial><baud>9600</baud></serial><system><name>a</name></system></query_setting>";
        String descriptor = "<descriptor element=\"query_setting\"><descriptor element=\"serial\">"
                + "<element name=\"baud\" type=\"enum\"><value value=\"9600\"/><value value=\"115200\"/></element>"
                + "</descriptor><descriptor element=\"system\"><element name=\"name\" type=\"string\"/></descriptor></descriptor>";
        RciSetting.SettingTree tree = new RciSetting.SettingTree(settings, descriptor, new JunitValidator());

        Element reply = tree.query(DocumentHelper.parseText("<query_setting><system/></query_setting>").getRootElement());
        assertEquals("a", reply.element("system").elementText("name"));
        assertEquals(1, reply.elements().size());

        Element set = tree.handleSetAndValidateAgainstDescriptor(DocumentHelper.parseText(
                "<set_setting><serial><baud>115200</baud></serial><system><name>b</name></system><nope/></set_setting>")
                .getRootElement(), false);
        assertEquals("115200", DocumentHelper.parseText(tree.asXML()).getRootElement().element("serial").elementText("baud"));
        assertNotNull(set.element("error"));

        set = tree.handleSetAndValidateAgainstDescriptor(DocumentHelper.parseText(
                "<set_setting><serial><baud>1234</baud></serial></set_setting>").getRootElement(), false);
        assertNotNull(set.element("serial").element("baud").element("error"));
        assertTrue(tree.asXML().contains("<baud>115200</baud>"));
    }

    @Test
    void localMainWithoutArgumentsPrintsUsage() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out));
        try {
            LocalMain.main(new String[0]);
        } finally {
            System.setErr(err);
        }
        assertTrue(out.toString().contains("Usage:"));
    }
}
