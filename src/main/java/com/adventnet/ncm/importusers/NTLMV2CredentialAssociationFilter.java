/*
 * Wraps requests already handled by the jespa security layer so that role checks ask the
 * container's underlying request instead of the jespa wrapper. Other requests pass through
 * unchanged. doFilter unwraps the original request and hands the chain a MyRequestWrapper built
 * from both.
 */
package com.adventnet.ncm.importusers;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import jespa.http.HttpSecurityServletRequest;

public class NTLMV2CredentialAssociationFilter implements Filter{
	public void init(FilterConfig conf) throws ServletException {
		
	}
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException{
		if(request instanceof HttpSecurityServletRequest){
			HttpSecurityServletRequest jRequest = (HttpSecurityServletRequest) request;
			HttpServletRequest origRequest = (HttpServletRequest) jRequest.getRequest();
			MyRequestWrapper hreqWrapper = new MyRequestWrapper(jRequest,origRequest);
			chain.doFilter(hreqWrapper, response);				
		}else{
			chain.doFilter(request, response);
		}
	}
	
	public void destroy(){	
	}

	/**
	 * Keeps the jespa wrapper's security provider, passed to super, and overrides only
	 * isUserInRole, which returns exactly the original request's answer.
	 */
	class MyRequestWrapper extends HttpSecurityServletRequest{
		HttpServletRequest origRequest = null;
		
		public MyRequestWrapper(HttpSecurityServletRequest request,HttpServletRequest origRequest){
			super(request,request.getSecurityProvider());
			this.origRequest = origRequest;
		}
		
		public boolean isUserInRole(String role){
			if(origRequest.isUserInRole(role)){
				return true;
			}
			return false;				
		}		
	}
}
