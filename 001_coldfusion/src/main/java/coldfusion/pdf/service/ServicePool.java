/*
 * Holds the conversion services for one converter: the constructor starts minService services of
 * the type matching the converter class, and the dispatcher later draws from the idle queue or
 * adds new ones up to maxService. services lists every member and idleServices those free to take
 * a task; both start with the services that launched, and removeService drops one from both.
 */
package coldfusion.pdf.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

import app.calvenia.AbstractConverter;
import app.calvenia.CalveNiaConverter;

public class ServicePool
{

	private List<ConversionService> services;
	private Converter converter;
	private ConverterSettings settings;
	private Queue<ConversionService> idleServices;

	ServicePool(Converter converter)
			throws PDFConversionException
	{
		this.converter = converter;
		this.settings = converter.getSettings();
		initServices(converter);
	}

	public static ServicePool getPool(String serviceType)
			throws PDFConversionException
	{
		return ServicePoolManager.getInstance().getPool(serviceType);
	}

	ConversionService createService(String name)
	{
		// Names match case-insensitively; an unknown name returns null, and webkit needs the
		// converter to be an AbstractPdfService for its install directory.
		if (name.equalsIgnoreCase("calveNia"))
		{
			return new CalveNiaConverter(this.settings);
		}
		else if (name.equalsIgnoreCase("webkit"))
		{
			return new ExternalProcessService(((AbstractPdfService) converter).getInstallDir(),
					this.settings);
		}
		return null;
	}

	private void initServices(Converter converter)
			throws PDFConversionException
	{
		ArrayList<ConversionService> listOfServices = new ArrayList();
		for (int i = 0; i < settings.getMinService(); i++)
		{
			ConversionService service = null;
			if (converter instanceof AbstractPdfService)
			{
				service = createService("webkit");
			}
			else if (converter instanceof AbstractConverter)
			{
				service = createService("calveNia");
			}
			if (service != null)
			{
				listOfServices.add(service);
			}
		}
		if (listOfServices.size() != 0)
		{
			// Iterates over a copy so a service that fails to start can be removed from the list
			// mid-loop; a port-not-found failure aborts pool creation, while other failures only
			// drop that service.
			for (ConversionService proxy : new ArrayList<ConversionService>(listOfServices))
			{
				try
				{
					proxy.start();
				}
				catch (PDFConversionException ex)
				{
					PdfLogger.log(Level.SEVERE,
							ex.getErrorCode());
					PdfLogger.log(Level.SEVERE,
							ex.getDetails());
					listOfServices.remove(proxy);
					if (ex.getErrorCode().equals(ErrorMessages.portNotFound))
					{
						throw new PDFConversionException(ex.getStatusCode(),
								ex.getErrorCode(),
								ex.getStackTrace());
					}
				}
			}
		}
		PdfLogger.log(Level.INFO,
				"Created and Launched "
				+
				settings.getMinService()
				+
				" services.");
		services = new CopyOnWriteArrayList<ConversionService>(listOfServices);
		idleServices = new ConcurrentLinkedQueue<ConversionService>(listOfServices);

	}

	public List<ConversionService> getServices()
	{
		return services;
	}

	boolean hasIdleService()
	{
		if (idleServices.size() != 0)
		{
			return true;
		}
		return false;
	}

	boolean hasCapacity()
	{
		// With the default maxService of 2, a pool holding two services reports no capacity.
		if (services.size() >= settings.getMaxService())
		{
			return false;
		}
		return true;
	}

	boolean isOverCapacity()
	{
		if (services.size() > settings.getMinService())
		{
			return true;
		}
		return false;
	}

	synchronized boolean prepareService(ConversionService service)
			throws PDFConversionException
	{
		try
		{
			// A new service must start, accept the init config and reach state 2; only then is it
			// set to 3 so convert accepts work. Any other outcome removes it from services,
			// freeing capacity for a later attempt.
			service.start();
			service.sendConfig(PdfUtils.buildInitialiseXml(converter.getSettings()));
			if (service.getStatus() != 2)
			{
				services.remove(service);
				return false;
			}
			service.setStatus(3);
			return true;
		}
		catch (PDFConversionException ex)
		{
			services.remove(service);
			PdfLogger.log(Level.SEVERE,
					ex.getErrorCode());
			PdfLogger.log(Level.SEVERE,
					ex.getDetails());
			throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					ErrorMessages.processCreateFailure,
					ex.getStackTrace());
		}
	}

	public synchronized void removeService(ConversionService service)
	{
		services.remove(service);
		idleServices.remove(service);
	}

	public Queue<ConversionService> getIdleServices()
	{
		return idleServices;
	}
}
