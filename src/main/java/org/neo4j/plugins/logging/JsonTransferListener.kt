/*
 * Turns the start of each resolver transfer of a file ending in .jar into a logged
 * PluginDownloadingEvent that carries the bare file name and the content length.
 */
package org.neo4j.plugins.logging

import org.eclipse.aether.transfer.AbstractTransferListener
import org.eclipse.aether.transfer.TransferEvent
import org.neo4j.plugins.api.PluginDownloadingEvent
import org.neo4j.plugins.api.ResourceDownload
import org.neo4j.plugins.api.logEvent

class JsonTransferListener : AbstractTransferListener() {
    override fun transferStarted(event: TransferEvent?) {
        // Keeps only the text after the last slash, so a name with no slash stays whole; a null
        // event throws here.
        val filename = event!!.resource.resourceName.split('/').last()

        if(filename.endsWith(".jar")) {
            logEvent(PluginDownloadingEvent(data = ResourceDownload(filename,  event.resource.contentLength)))
        }
    }
}
