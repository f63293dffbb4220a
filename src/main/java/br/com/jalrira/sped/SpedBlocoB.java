/*
 * Builds an EFD ICMS block B whose only content is its opening record B001, so callers get a ready
 * block from one static call.
 */
package br.com.jalrira.sped;

import br.com.swconsultoria.efd.icms.registros.blocoB.BlocoB;
import br.com.swconsultoria.efd.icms.registros.blocoB.RegistroB001;

public class SpedBlocoB{
    
    public static BlocoB preencheBlocoB(){
        BlocoB blocoB = new BlocoB();
        // The helper sets B001 on the block it is given and returns that same instance.
        blocoB = preencheRegistroG001(blocoB);
        
        return blocoB;
    }

    private static BlocoB preencheRegistroG001(BlocoB blocoB) {
        RegistroB001 registroB001 = new RegistroB001();
        registroB001.setInd_dad("1"); // Sem dados no período
        
        blocoB.setRegistroB001(registroB001);
        
        return blocoB;
    }
    
}
