/*
 * Lazily creates a single shared factory, which turns a protocol code into a service name before
 * handing creation to BaseServiceFactory.
 */
package com.quarelio.android.base.xmpp.smack.services.services.reposervices;

import android.content.Context;

import com.quarelio.android.base.xmpp.smack.services.model.exceptions.ServiceInitializationException;
import com.quarelio.android.base.xmpp.smack.services.services.BaseServiceFactory;
import com.quarelio.android.base.xmpp.smack.services.services.Service;
import com.quarelio.android.base.xmpp.smack.services.services.ServiceClient;

public final class RepoServiceFactory extends BaseServiceFactory{

    /**
     * The volatile field lets the double-checked locking in getInstance publish the fully built
     * instance to other threads.
     */
    private volatile static RepoServiceFactory instance = null;

    public static RepoServiceFactory getInstance(){
        if(instance == null){
            synchronized (RepoServiceFactory.class){
                if(instance == null){
                    instance = new RepoServiceFactory();
                }
            }
        }
        return instance;
    }

    private RepoServiceFactory(){}

	@Override
	public Service createService(String inServiceName, ServiceClient serviceClient, Context context) throws ServiceInitializationException {
        // An unrecognised code reaches the base factory as a null name, because getServiceName
        // returns null for it.
        return super.createService(RepoService.getServiceName(inServiceName), serviceClient, context);
	}

}
