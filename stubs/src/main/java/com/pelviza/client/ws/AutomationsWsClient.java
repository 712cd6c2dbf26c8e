// Stand-in for the maker's web-service client library: the automations web service.
package com.pelviza.client.ws;

import com.pelviza.client.DeviceCloudClient;
import com.pelviza.client.resource.AutomationResource;
import com.pelviza.client.resource.Page;
import com.pelviza.client.resource.RunNowResource;
import com.pelviza.client.resource.RunStateResource;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

/**
 * {@code /ws/v<version>/automations}: automations under /inventory, their runs under
 * /runs/inventory.
 */
public class AutomationsWsClient extends AbstractWsClient {

	public AutomationsWsClient(DeviceCloudClient client, String version) {
		super(client, "/ws/v" + version + "/automations");
	}

	/**
	 * GET /inventory?query=..., for example query "name='nightly'".
	 */
	public Page<AutomationResource> getAutomations(String query) {
		return call(new HttpGet(uri("/inventory", "query", query)), null, pageOf(AutomationResource.class));
	}

	/**
	 * POST /inventory; a name already taken gives a 400 whose body says "already exists".
	 */
	public AutomationResource create(AutomationResource automation) {
		return call(new HttpPost(uri("/inventory")), automation, type(AutomationResource.class));
	}

	/**
	 * DELETE /inventory/{id}, the automation and its runs.
	 */
	public void delete(Long id) {
		call(new HttpDelete(uri("/inventory/" + id)), null, null);
	}

	/**
	 * POST /runs/inventory, starts a run of the named automation on the targets.
	 */
	public RunStateResource runNow(RunNowResource runNow) {
		return call(new HttpPost(uri("/runs/inventory")), runNow, type(RunStateResource.class));
	}
}
