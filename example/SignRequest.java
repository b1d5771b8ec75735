/*
 * The library's one short example: signs a request URI and its parameters with the key
 * sfdc.cidbproxy of a keystore, then verifies the signed request and a copy with one value changed.
 *
 * java -cp "target/security-1.0.jar:target/lib/*" example/SignRequest.java KEYSTORE URI name=value ...
 */
import com.salesforce.cms.cidb.security.SecurityRequestSigner;
import com.salesforce.security.TamperProofRequestParams;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class SignRequest {
    public static void main(String[] args) throws Exception {
        SecurityRequestSigner signer = new SecurityRequestSigner(args[0], Level.WARNING);
        String uri = args[1];
        Map<String, String[]> params = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            String[] nameValue = args[i].split("=", 2);
            params.put(nameValue[0], new String[] {nameValue[1]});
        }

        String signedUri = signer.getSignedUri(uri, params);
        System.out.println(signedUri);

        // The receiver gets the parameters with the token that the signed URI carries.
        String tokenParam = TamperProofRequestParams.TOKEN_KEY_IDENTIFIER + "=";
        String token = signedUri.substring(signedUri.indexOf(tokenParam) + tokenParam.length());
        params.put(TamperProofRequestParams.TOKEN_KEY_IDENTIFIER, new String[] {token});
        System.out.println(signer.verify(uri, params));

        String changedName = args[2].split("=", 2)[0];
        params.put(changedName, new String[] {params.get(changedName)[0] + "changed"});
        System.out.println(signer.verify(uri, params));
    }
}
