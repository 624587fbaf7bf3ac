package remote.api.model

import org.apache.http.HttpResponse

/**
 * Answer of a request to the company's API, as AppSync's request helpers return it (null when no
 * answer came).
 */
typealias ApiResponse = HttpResponse
