package com.syverix.dataplane.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Gives objects that are not Spring components (scheduled jobs, deserialized objects, web conditions, JAXB
 * adapters) access to the plug-in's Spring context: components are looked up by bean name, and a job can have its
 * setters filled with the plug-in's components.
 */
@Component
public class ArsenalePluginContainerManager implements ApplicationContextAware
{
    private static final Logger logger = LoggerFactory.getLogger(ArsenalePluginContainerManager.class);

    private static volatile ArsenalePluginContainerManager instance;

    private ApplicationContext applicationContext;

    /**
     * @return The manager of the running plug-in, or null while the plug-in's context is not set up.
     */
    public static ArsenalePluginContainerManager getInstance()
    {
        return instance;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException
    {
        this.applicationContext = applicationContext;
        instance = this;
    }

    /**
     * Returns the component with the given bean name, or else the only component of the given type; null when the
     * context holds neither.
     */
    public <T> T getComponent(String beanName, Class<T> type)
    {
        if (applicationContext.containsBean(beanName))
        {
            return applicationContext.getBean(beanName, type);
        }

        try
        {
            return applicationContext.getBean(type);
        }
        catch (NoSuchBeanDefinitionException e)
        {
            logger.warn("No component '{}' of type {} in the plug-in context", beanName, type.getName());
            return null;
        }
    }

    /**
     * Fills the component's setters with the plug-in's components of the matching types.
     */
    public void autowireComponent(Object component)
    {
        applicationContext.getAutowireCapableBeanFactory().autowireBeanProperties(component,
                AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE, false);
    }
}
