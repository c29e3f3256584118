/*
 * Integer codes for the "type" field in GooglePlusJNI's native results.
 */
package gamecenter.jni;

interface GoogleType
{
	int  	GoogleLoginType		= 1;
	int  	GoogleLogOutType	= 2;
	int  	GoogleLoginCancel	= 3;
	int  	GoogleLoginCheck	= 4;
}
