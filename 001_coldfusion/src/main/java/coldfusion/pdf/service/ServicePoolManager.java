/*
 * Keeps one ServicePool per engine name in a single shared table keyed by the lower-cased name.
 */
package coldfusion.pdf.service;

import java.util.Hashtable;

import javax.servlet.http.HttpServletResponse;

/**
 * The service pools by engine name ("webkit", "calveNia"); names are matched ignoring case.
 */
public final class ServicePoolManager
{
	private static final ServicePoolManager instance = new ServicePoolManager();

	private final Hashtable<String, ServicePool> pools = new Hashtable<String, ServicePool>();

	private ServicePoolManager()
	{
	}

	public static ServicePoolManager getInstance()
	{
		return instance;
	}

	public ServicePool registerPool(String name, Converter converter) throws PDFConversionException
	{
		ServicePool pool = new ServicePool(converter);
		// A second registration under the same name replaces the earlier pool.
		pools.put(name.toLowerCase(), pool);
		return pool;
	}

	public ServicePool getPool(String name) throws PDFConversionException
	{
		// A null name, or a name with no pool, is reported as SERVICE_INIT_ERROR with status 500
		// rather than returned as null.
		ServicePool pool = name == null ? null : pools.get(name.toLowerCase());
		if (pool == null)
		{
			throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorMessages.serviceInitError);
		}
		return pool;
	}

	public void removePool(String name)
	{
		pools.remove(name.toLowerCase());
	}
}
