package com.telvora.msn;

/**
* This interface should be implemented by any class that wants to receive
* events from an MSN connection.
*/
public interface MsnListener
{
/**
* Called when an MSN message arrives.
*
* @param msg The message that came from the MSN server.
*/
public void onMessage( MsnMessage msg );

/**
* Called when an status change occurs.
*
* @param status The new status.
*/
public void onStatus( String status );

/**
* Called when polling the gateway keeps failing.
* This usually happens when connection is not available.
* @param msg The diagnostic message from the gateway.
*/
public void onPollError( String msg );

/**
* Called when Login has been performed successfully.
* @param msg The informative message from the gateway.
*/
public void onLogin( String msg );
/**
* Called when Login error occurs.
* This usually happens when connection is not available or password is wrong.
* @param msg The diagnostic message from the gateway.
*/
public void onLoginError( String msg );

/**
* Called after a successful poll of the gateway.
*/
public void onIdle();

}
