/*
 * Supplies DataplaneSchemaManager instances built from the injected connection factory and data
 * manager. Each call to getArtStateTables constructs a new manager and nothing is cached, so
 * callers never share an instance through this class.
 */
package com.syverix.dataplane.indexer.tables;

import com.syverix.dataplane.DataplaneSchemaManager;
import com.syverix.dataplane.cluster.DelegatingDataManager;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;

import org.springframework.stereotype.Component;

@Component
public class ArtStateTablesManager
{

	private ArsenaleConnectionFactory connectionFactory;
	private DelegatingDataManager delegatingDataManager;

	public ArtStateTablesManager(ArsenaleConnectionFactory connectionFactory, DelegatingDataManager delegatingDataManager)
	{
		this.connectionFactory = connectionFactory;
		this.delegatingDataManager = delegatingDataManager;
	}

	/**
	 * Get a new DataplaneSchemaManager using this manager's connection factory and data manager.
	 */
	public DataplaneSchemaManager getArtStateTables()
	{
		return new DataplaneSchemaManager(connectionFactory, delegatingDataManager);
	}
	
}
