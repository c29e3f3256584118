/*
 * Five integer type codes; values 1 to 4 match GoogleType's numbering.
 */
package gamecenter.jni;

interface KakaoType
{
	int  	kakaoLoginType		= 1;
	int  	kakaoLogOutType		= 2;
	int  	kakaoLoginCancel	= 3;
	int  	kakaoLoginCheck		= 4;
	int		kakaoMessageBlock	= 5;
}
