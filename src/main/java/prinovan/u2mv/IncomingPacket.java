package prinovan.u2mv;

import prinovan.util.Convert;

class IncomingPacket extends Packet {
  /**
   * One shared instance stands for every missing or empty field.
   */
  private static final byte[] emptyValue = new byte[]{};
  private byte[] contents;
  
  IncomingPacket(char packetType, byte[] byteArray, int packetLen) {
    this.packetType = packetType;
    this.contents = byteArray;
    this.packetLen = packetLen;
  }

  @Override
  byte[] contents() {
    return contents;
  }
  
  ConnectionContext getServerContext() {
    ConnectionContext context = new ConnectionContext(); 
    Tokenizer data = new Tokenizer(contents, 1);

    // Values are read one at a time; any beyond the fourth are ignored.
    int elementN = 1;
    while (data.hasNextValue()) {
      // Field 1 is the server id string.
      if (elementN == 1) {
        // The id will start with a "U2Mv".
        String serverID = data.getValue();
        // E.g. "U2Mv-Test" gives "U2Mv" as the check and "Test" as the description.
        if (!Convert.field(serverID, "-", 0).equals("U2Mv")) {
          throw new ConnectionFault("Invalid server - " +
              "U2Mv protocol not supported.");
        }
        // The description of the server, if present, will follow
        // after a dash (-).
        context.desc = Convert.field(serverID, "-", 1);
      }

      // Field 2 is the server version (dot separated).
      else if (elementN == 2) {
        context.version = data.getValue();
      }

      // Field 3 is the server mode.
      else if (elementN == 3) {
        // The mode field is only parsed when the server version is 11 or later.
        if (context.compareVersion("11") >= 0) {
          parseServerMode(context, data);
        }
      }

      // Field 4 is the challenge salt string.
      else if (elementN == 4) {
        context.salt = data.getValue();
      }
      elementN++;
    }
    return context;
  }

  void parseServerMode(ConnectionContext context, Tokenizer data) {
    data.lowerLevel();
    int elementN = 1;
    // The first sub-value is read even without peers. lowerLevel and raiseLevel must stay paired.
    do {
      // Field 1 is the proxy mode flag.
      if (elementN == 1) {
        context.isProxy = data.getValue().equals("1");
      }
      elementN++;
    } while (data.hasNextPeer());
    data.raiseLevel();
  }
  
  ConnectionContext getClientContext() {
    ConnectionContext context = new ConnectionContext(); 
    Tokenizer data = new Tokenizer(contents, 1);

    // Values are read one at a time; any beyond the fourth are ignored.
    int elementN = 1;
    while (data.hasNextValue()) {
      // Field 1 is the client version
      if (elementN == 1) {
        context.version = data.getValue();
      }
      // Field 2 is the client mode
      else if (elementN == 2) {
        // The client mode field is only parsed from client version 3.3 on.
        if(context.compareVersion("3.3") >= 0) {
          parseClientMode(context, data);
        }
      }
      // Field 3 is the login name
      else if (elementN == 3) {
        context.login = data.getValue();
      }
      // Field 4 is the account name
      else if (elementN == 4) {
        context.account = data.getValue();
      }      
      elementN++;
    }
    return context;
  }

  void parseClientMode(ConnectionContext context, Tokenizer data) {
    data.lowerLevel();
    int elementN = 1;
    do {
      // Field 1 is the proxy mode flag.
      if (elementN == 1) {
        context.isProxy = data.getValue().equals("1");
      }
      elementN++;
    } while (data.hasNextPeer());
      data.raiseLevel();
  }
  
  Object[] getFields(int fieldCount) {
    Object[] fields = new Object[fieldCount];
    getFields(fields);
    return fields;
  }
  
  void getFields(Object[] fields) {
    int fieldCount = fields.length;
    int index = 0;
    // A packet length of 0 yields every field as empty.
    if (packetLen > 0) {
      int start = 0;
      int pos = 0;
      int len = contents.length;
      for (; pos < len; pos++) {
        // Each AM byte ends a field, and adjacent separators give an empty field. E.g. bytes
        // a,AM,AM,b give "a", empty, "b". Bytes after the last requested field are ignored.
        if (contents[pos] == ConnectionMechanism.AM) {
          if (pos > start) {
            int size = pos - start;
            byte[] fieldValue = new byte[size];
            System.arraycopy(contents, start, fieldValue, 0, size);
            fields[index++] = fieldValue;
          } else {
            fields[index++] = emptyValue;
          }
          start = pos + 1;
          if (index == fieldCount) {
            return;
          }
        }
      }
      // Bytes after the last separator form one final field.
      if (pos > start) {
        int size = pos - start;
        byte[] fieldValue = new byte[size];
        System.arraycopy(contents, start, fieldValue, 0, size);
        fields[index++] = fieldValue;        
      }
    }
    // Fields the packet did not supply are padded with the shared empty array.
    while (index < fieldCount) {
      fields[index++] = emptyValue;
    }
  }
}
