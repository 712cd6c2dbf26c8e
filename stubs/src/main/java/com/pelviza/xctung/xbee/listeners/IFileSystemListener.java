// Stand-in for the host program's file transfer listener; the cloud add-on only passes it along.
package com.pelviza.xctung.xbee.listeners;

public interface IFileSystemListener {
}
