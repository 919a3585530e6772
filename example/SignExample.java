/*
 * Builds one signing request for the PDFs named on the command line and prints its status, error,
 * transaction ID and request XML. When a response file is given with --response, it also asks the
 * SDK for the signed documents and writes each one to the temp folder. Argument positions are
 * fixed: args[0] to args[4] go to the eSignZenmenex constructor, args[5] is the signer's KYC ID
 * and args[6] the temp folder. Every later argument is a PDF path, except the --response pair.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;

import com.zenmenex.esign.ReturnDocument;
import com.zenmenex.esign.ZenmenexInput;
import com.zenmenex.esign.ZenmenexServiceReturn;
import com.zenmenex.esign.ZenmenexSignerInfo;
import com.zenmenex.esign.eSignZenmenex;

/**
 * Prepares a signing request for PDFs; given the eSign service's response XML, writes the signed PDFs.
 * Arguments: licence key-store alias password SIP-ID KYC-ID temp-folder file.pdf... [--response response.xml]
 */
public class SignExample {
    public static void main(String[] args) throws Exception {
        eSignZenmenex sdk = new eSignZenmenex(args[0], args[1], args[2], args[3], args[4]);
        ZenmenexSignerInfo signer = new ZenmenexSignerInfo(args[5], "Example Signer", "", "", "", "", "Riyadh", "SA");
        String tempFolder = args[6];

        ArrayList<ZenmenexInput> inputs = new ArrayList<>();
        String response = null;
        // Arguments from index 7 on are scanned once, and "--response" takes the next argument by
        // advancing i, so that path is read as the response XML and not as a PDF. For example,
        // "a.pdf --response r.xml b.pdf" gives two inputs and one response. A second --response
        // replaces the first.
        for (int i = 7; i < args.length; i++) {
            if (args[i].equals("--response")) {
                response = Files.readString(Path.of(args[++i]));
                continue;
            }
            ZenmenexInput input = new ZenmenexInput();
            input.setType(eSignZenmenex.InputType.PDF);
            // The whole PDF is read into memory and Base64-encoded, because ZenmenexInput carries
            // the document as Base64 text.
            input.setDocBase64(Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of(args[i]))));
            input.setPage(eSignZenmenex.PageTobeSigned.First);
            input.setCoordinates(eSignZenmenex.Coordinates.BottomRight);
            input.setSignedBy("Example Signer");
            input.setReason("Example");
            input.setAppearanceType(eSignZenmenex.SignatureAppearanceType.NO_IMAGE);
            input.setAppearanceRunDirection(eSignZenmenex.AppearanceRunDirection.RUN_DIRECTION_LTR);
            inputs.add(input);
        }

        // tempFolder is passed here and again to getSignedDocuments below.
        ZenmenexServiceReturn request = sdk.generateRequestXml(inputs, null, tempFolder, signer, true, false, eSignZenmenex.KYCIdProvider.SELF_NID);
        System.out.println("Status: " + request.getStatus());
        System.out.println("Error: " + request.getErrorCode() + " " + request.getErrorMessage());
        System.out.println("Transaction ID: " + request.getTransactionID());
        System.out.println("Request XML: " + request.getRequestXML());

        if (response != null) {
            ZenmenexServiceReturn signed = sdk.getSignedDocuments(response, tempFolder);
            System.out.println("Signed status: " + signed.getStatus() + " " + signed.getErrorCode() + " " + signed.getErrorMessage());
            // A document in the result holds either its signed PDF in Base64 or an error code and
            // message. The null check on the list comes before the loop.
            if (signed.getReturnValues() != null) {
                for (ReturnDocument document : signed.getReturnValues()) {
                    if (document.getSignedDocument() == null) {
                        System.out.println("Document " + document.getId() + ": " + document.getErrorCode() + " " + document.getErrorMessage());
                    } else {
                        // The file name joins the transaction ID and the document id; for example,
                        // transaction "T1" and id 2 give "T1-2.pdf" in the temp folder.
                        Path file = Path.of(tempFolder, signed.getTransactionID() + "-" + document.getId() + ".pdf");
                        // Files.write with no options creates the file or truncates an existing
                        // one, so running again with the same response overwrites earlier output.
                        Files.write(file, Base64.getDecoder().decode(document.getSignedDocument()));
                        System.out.println("Document " + document.getId() + ": " + file);
                    }
                }
            }
        }
    }
}
