// Stand-in for the athena host library: lets Axis find the HTTP service.
package tv.athena.http.api;

import tv.athena.core.axis.AxisProvider;

public final class IHttpService$$AxisBinder implements AxisProvider<IHttpService> {
    @Override
    public IHttpService buildAxisPoint(Class<IHttpService> cls) {
        return new HttpService();
    }
}
