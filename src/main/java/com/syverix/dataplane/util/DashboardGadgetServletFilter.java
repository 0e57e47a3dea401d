package com.syverix.dataplane.util;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import lombok.SneakyThrows;

/**
 * Servlet filter that, on initialization, lets {@link Initialization} check whether a
 * plugin enabled event should be published for the DataPlane app.
 */
public class DashboardGadgetServletFilter implements Filter {
    private Initialization initialization;

    public DashboardGadgetServletFilter(Initialization initialization) {
        this.initialization = initialization;
    }

    /**
     * The filter exists for this side effect at container initialization. Whether an event is
     * actually published is left to Initialization.
     */
    @Override
    public void init(FilterConfig filterConfig) {
        initialization.possiblePluginEnabledEvent();
    }

    @Override
    @SneakyThrows
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) {
        filterChain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void destroy() {
    }
}
