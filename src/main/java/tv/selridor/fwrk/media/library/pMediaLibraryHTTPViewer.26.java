/*
 * Declares a framework-object subclass nesting a request-handler subclass, which in turn nests two
 * empty private action subclasses, so no behavior is defined here.
 */
package tv.selridor.fwrk.media.library;

import tv.selridor.fwrk.pFrameworkObject;

public class pMediaLibraryHTTPViewer extends pFrameworkObject {

	static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler {

		private static class pHTTPRequest_Handler_Action_GetMetadata extends pHTTPRequest_Handler_Action {
		}

		private static class pHTTPRequest_Handler_Action_SetMetadata extends pHTTPRequest_Handler_Action {

			/**
			 * Adds no setup beyond the implicit call to the superclass's no-argument constructor.
			 */
			public pHTTPRequest_Handler_Action_SetMetadata() {
			}

		}
	}



}
