package com.talvalor.ldc.util;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler;
import com.talvalor.ldc.model.SyncUser;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to obtain an specific version of Jackson ObjectMapper to reuse.
 *
 */
public class ObjectMapperUtil
{
  /** The logger for this class */
  private static final Logger LOGGER = LoggerFactory.getLogger( ObjectMapperUtil.class );


  /**
   * This utility class can not be instantiated directly,
   * so this class' constructor is private.
   */
  private ObjectMapperUtil()
  {
  }


  /**
   * Obtain an updated ObjectMapper instance to deserialize json API responses.
   * 
   * @return the configured ObjectMapper
   */
  public static ObjectMapper getObjectMapper()
  {
    ObjectMapper mapper =
        new ObjectMapper();

    mapper.addHandler(
        new DeserializationProblemHandler() {
    
          @Override
          public Object handleInstantiationProblem(DeserializationContext context, Class<?> instClass,
              Object argument, Throwable t) throws IOException {
            
            if ( instClass.getName().equals( SyncUser.class.getName() ) )
            {
              return syncUserInstantiationHandler( context, instClass, argument, t );
            }
            
            return super.handleInstantiationProblem(context, instClass, argument, t);
          }
        }
    );

    mapper.configure( DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false );

    return mapper;
  }


  /**
   * Handle the instantiation of a SyncUser object.
   * 
   * @param context
   * @param instClass
   * @param argument
   * @param t
   * @return SyncUser.INVALID_USER
   */
  private static Object syncUserInstantiationHandler( DeserializationContext context, Class<?> instClass,
      Object argument, Throwable t )
  {
    LOGGER.warn( "Fail on instantiation of `SyncUser` object: " + t.getMessage() );
    return SyncUser.INVALID_USER;
  }

}
