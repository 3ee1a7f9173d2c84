/*
 * Builds outgoing NmgWriter packets for the client. newPacket makes a writer of a given type
 * stamped with the static server and channel ids. Each builder then writes numbered fields: the
 * name says what the value is, and the number is the key the server reads it under. Several
 * builders also copy the stored account, password and channel strings from GameConfig at build
 * time, so those must be set before the builders are called. Every builder returns the writer for
 * the caller to send.
 */
package game.packet;

import app.net.NmgWriter;

import game.GameConfig;

public final class PacketFactory {
  /**
   * Both are passed by value into each new writer, so they must be set before packets are built.
   * Writers made earlier keep whatever the fields held then, zero by default.
   */
  public static int serverId;
  public static short channelId;

  public static NmgWriter newPacket(int type) {
    return new NmgWriter(type, serverId, channelId);
  }

  /**
   * Adds login details and handset data to a writer the caller already made and returns that same
   * writer, so it can be chained onto newPacket.
   */
  public static NmgWriter addPlayerInfo(NmgWriter w, String account, String password) {
    w.putUtf8String(1000, account);
    w.putUtf8String(1002, password);
    w.putString(1003, GameConfig.handsetModel);
    w.putString(1004, GameConfig.lastError);
    w.putString(1005, GameConfig.version);
    w.putString(1006, GameConfig.handsetInfo);
    w.putString(1007, GameConfig.userAccount);
    w.putString(1008, GameConfig.userPassword);
    w.putString(1009, GameConfig.channelId);
    w.putShort(1012, GameConfig.screenType);
    return w;
  }

  public static NmgWriter buildGameLogin(String account, String password, int versionCode,
      byte[] token, Long sentTime) {
    // Close to addPlayerInfo, but it also carries a version code, a token, pending text and a send
    // time. It leaves out model, version and handset info, and writes screenType with putInt under
    // 1012 where addPlayerInfo uses putShort.
    NmgWriter writer = newPacket(21000);
    writer.putUtf8String(1000, account);
    writer.putUtf8String(1002, password);
    writer.putInt(1100, versionCode);
    writer.putBytes(1001, token);
    writer.putString(1004, GameConfig.lastError);
    writer.putString(1007, GameConfig.userAccount);
    writer.putString(1008, GameConfig.userPassword);
    writer.putString(1080, GameConfig.pendingText);
    writer.putString(1009, GameConfig.channelId);
    writer.putInt(1012, GameConfig.screenType);
    writer.putLong(506, sentTime);
    return writer;
  }

  public static NmgWriter buildStatsReport(int sentKb, int receivedKb, int seconds, int maxCount) {
    // All four counters are written as ints under consecutive fields 12000 to 12003.
    NmgWriter writer = newPacket(21001);
    writer.putInt(12000, sentKb);
    writer.putInt(12001, receivedKb);
    writer.putInt(12002, seconds);
    writer.putInt(12003, maxCount);
    return writer;
  }

  public static NmgWriter buildCreateRole(String account, String roleName, byte sex) {
    NmgWriter writer = newPacket(21003);
    writer.putUtf8String(1000, account);
    writer.putUtf8String(2000, roleName);
    writer.putByte(2002, sex);
    return writer;
  }

  public static NmgWriter buildEnterGame(String account, Long roleId) {
    NmgWriter writer = newPacket(22005);
    writer.putUtf8String(1000, account);
    writer.putLong(2053, roleId);
    return writer;
  }

  public static NmgWriter buildBatchQuery(int[] targetIds) {
    NmgWriter writer = newPacket(24002);
    writer.putIntArray(3003, targetIds);
    return writer;
  }

  public static NmgWriter buildSetPosition(byte x, byte y, int xo, int yo, int roleType,
      int templateId) {
    // The x and y bytes go under 4001 and 4002, and the xo and yo shorts under 4003 and 4004, so
    // the caller must keep xo and yo within short range.
    NmgWriter writer = newPacket(25001);
    writer.putByte(4001, x);
    writer.putByte(4002, y);
    writer.putShort(4003, xo);
    writer.putShort(4004, yo);
    writer.putInt(3100, roleType);
    writer.putInt(3101, templateId);
    return writer;
  }

  public static NmgWriter buildSetPositionWithItem(byte x, byte y, int xo, int yo, int roleType,
      Long spec, int templateId) {
    // Same layout as buildSetPosition plus a long under 3020, but the template id goes under 3102
    // instead of 3101.
    NmgWriter writer = newPacket(25003);
    writer.putByte(4001, x);
    writer.putByte(4002, y);
    writer.putShort(4003, xo);
    writer.putShort(4004, yo);
    writer.putInt(3100, roleType);
    writer.putLong(3020, spec);
    writer.putInt(3102, templateId);
    return writer;
  }

  public static NmgWriter buildRequestById(Long id) {
    NmgWriter writer = newPacket(23300);
    writer.putLong(2053, id);
    return writer;
  }

  public static NmgWriter buildJoinOrder(int strategyId, Long x, byte[] y, Long z, int cueIndex,
      boolean reverse) {
    NmgWriter writer;
    // Four packet types come from two switches. reverse picks the 2601x pair over the 2600x pair,
    // and strategyId 2 picks the odd type and puts cueIndex under 3200. For example, reverse true
    // with strategy 2 gives 26011 and field 3200, while reverse false with strategy 7 gives 26005
    // and field 3300. The shared fields follow in every case.
    if (reverse) {
      if (strategyId == 2) {
        writer = newPacket(26011);
        writer.putInt(3200, cueIndex);
      } else {
        writer = newPacket(26010);
        writer.putInt(3300, cueIndex);
      }
    } else if (strategyId == 2) {
      writer = newPacket(26006);
      writer.putInt(3200, cueIndex);
    } else {
      writer = newPacket(26005);
      writer.putInt(3300, cueIndex);
    }
    writer.putLong(2053, x);
    writer.putBytes(4005, y);
    writer.putLong(2100, z);
    return writer;
  }

  public static NmgWriter buildHandInQuest(int questId, Long specId, int rewardId) {
    NmgWriter writer = newPacket(25008);
    writer.putInt(3600, questId);
    writer.putLong(3020, specId);
    writer.putInt(3200, rewardId);
    return writer;
  }

  public static NmgWriter buildTradeRequest(Long targetId) {
    NmgWriter writer = newPacket(30005);
    writer.putLong(2053, targetId);
    return writer;
  }

  public static NmgWriter buildEnterWorld(int worldId) {
    NmgWriter writer = newPacket(30009);
    writer.putInt(1, worldId);
    return writer;
  }

  public static NmgWriter buildSelectTab(int tabId) {
    NmgWriter writer = newPacket(30100);
    writer.putInt(6004, tabId);
    return writer;
  }

  public static NmgWriter buildUpgradeRequest(int widthUnit, int heightUnit, int roleId) {
    NmgWriter writer = newPacket(30101);
    writer.putInt(3200, widthUnit);
    writer.putInt(3236, heightUnit);
    writer.putInt(6001, roleId);
    // The account and password from GameConfig are read now, not when the packet is sent.
    writer.putString(1007, GameConfig.userAccount);
    writer.putString(1008, GameConfig.userPassword);
    return writer;
  }

  public static NmgWriter buildViewPlayer(Long roleId) {
    NmgWriter writer = newPacket(27010);
    writer.putLong(2053, roleId);
    return writer;
  }

  public static NmgWriter buildTeamInvite(Long roleId) {
    NmgWriter writer = newPacket(27001);
    writer.putLong(2100, roleId);
    return writer;
  }

  public static NmgWriter buildMemberQuery(int xo, Long yo) {
    NmgWriter writer = newPacket(27002);
    writer.putInt(1, xo);
    writer.putLong(2053, yo);
    return writer;
  }

  public static NmgWriter buildFreeAccountRequest() {
    return newPacket(20805);
  }

  public static NmgWriter buildAddFriend(Long roleId, String name) {
    NmgWriter writer = newPacket(27006);
    writer.putLong(2053, roleId);
    writer.putUtf8String(2000, name);
    return writer;
  }

  public static NmgWriter buildFriendListRequest(int mode) {
    NmgWriter writer = newPacket(27008);
    writer.putInt(13004, mode);
    return writer;
  }

  public static NmgWriter buildMailSend(int playerId, int level, String sign, String message) {
    NmgWriter writer = newPacket(38002);
    writer.putInt(10107, playerId);
    writer.putInt(10102, level);
    writer.putUtf8String(10108, sign);
    writer.putUtf8String(10109, message);
    writer.putString(1007, GameConfig.userAccount);
    writer.putString(1008, GameConfig.userPassword);
    return writer;
  }

  /**
   * Shares type 32002 with the invite screen's name-based request but identifies the member by a
   * long id under 2053.
   */
  public static NmgWriter buildInviteMemberById(Long memberId) {
    NmgWriter writer = newPacket(32002);
    writer.putLong(2053, memberId);
    return writer;
  }

  public static NmgWriter buildKickMember(int memberId, Long kickTarget) {
    NmgWriter writer = newPacket(32009);
    writer.putInt(8001, memberId);
    writer.putLong(2053, kickTarget);
    return writer;
  }

  public static NmgWriter buildDeleteMail(String mailId) {
    NmgWriter writer = newPacket(39201);
    writer.putString(13003, mailId);
    return writer;
  }

  public static NmgWriter buildShowRank(int rankType, int playerId2) {
    NmgWriter writer = newPacket(41001);
    writer.putString(1007, GameConfig.userAccount);
    writer.putString(1008, GameConfig.userPassword);
    writer.putString(1009, GameConfig.channelId);
    // The rank type goes as a decimal string under 10110, where buildShowRankTier sends it as an
    // int under 3200.
    writer.putString(10110, String.valueOf(rankType));
    writer.putInt(10125, playerId2);
    return writer;
  }

  public static NmgWriter buildShowTitle(int rankType, String title) {
    NmgWriter writer = newPacket(41003);
    writer.putString(1007, GameConfig.userAccount);
    writer.putString(1008, GameConfig.userPassword);
    writer.putString(1009, GameConfig.channelId);
    writer.putString(10123, String.valueOf(rankType));
    // Only rank type 2 carries the caller's title. Any other type still writes field 10122, with
    // an empty string.
    if (rankType == 2) {
      writer.putString(10122, title);
    } else {
      writer.putString(10122, "");
    }
    return writer;
  }

  public static NmgWriter buildShowTitleWithLevel(int rankType, String title, int titleId) {
    NmgWriter writer = newPacket(41005);
    writer.putString(1007, GameConfig.userAccount);
    writer.putString(1008, GameConfig.userPassword);
    writer.putString(1009, GameConfig.channelId);
    writer.putString(10123, String.valueOf(rankType));
    if (rankType == 2) {
      writer.putString(10122, title);
    } else {
      writer.putString(10122, "");
    }
    // The title id is also sent as a decimal string, under 10124.
    writer.putString(10124, String.valueOf(titleId));
    return writer;
  }

  public static NmgWriter buildShowRankTier(int rankType, int playerId2) {
    NmgWriter writer = newPacket(41004);
    writer.putString(1007, GameConfig.userAccount);
    writer.putString(1008, GameConfig.userPassword);
    writer.putString(1009, GameConfig.channelId);
    writer.putInt(3200, rankType);
    writer.putInt(10125, playerId2);
    return writer;
  }

  public static NmgWriter buildShowRankDefault() {
    NmgWriter writer = newPacket(41006);
    writer.putString(1007, GameConfig.userAccount);
    writer.putString(1008, GameConfig.userPassword);
    writer.putString(1009, GameConfig.channelId);
    return writer;
  }

  public static NmgWriter buildSetLevel(int level) {
    NmgWriter writer = newPacket(39102);
    writer.putInt(3001, level);
    return writer;
  }

  public static NmgWriter buildLeaveGuild(int approve, Long id) {
    NmgWriter writer = newPacket(32014);
    writer.putInt(1, approve);
    // The id field is optional: a null id leaves field 2053 out and sends only the int under field
    // 1.
    if (id != null) {
      writer.putLong(2053, id);
    }
    return writer;
  }

  public static NmgWriter buildQueryLog(int pageSize) {
    NmgWriter writer = newPacket(27012);
    writer.putInt(1, pageSize);
    return writer;
  }

  public static NmgWriter buildAcceptRequest(int action, Long guildId) {
    NmgWriter writer = newPacket(26016);
    writer.putInt(1, action);
    // A null guildId leaves field 2100 out, so the packet carries only the action.
    if (guildId != null) {
      writer.putLong(2100, guildId);
    }
    return writer;
  }

  public static NmgWriter buildRejectRequest(int guildId) {
    NmgWriter writer = newPacket(26017);
    // Despite its name, the value is written as a plain int under field 1, the same slot the
    // accept request uses for its action.
    writer.putInt(1, guildId);
    return writer;
  }

  public static NmgWriter buildSetRole(int roleType, int playerId2) {
    // buildSetRole and buildSetRoleLevel write identical fields and differ only in packet type,
    // 60201 versus 60300.
    NmgWriter writer = newPacket(60201);
    writer.putInt(1, roleType);
    writer.putInt(20000, playerId2);
    return writer;
  }

  public static NmgWriter buildSetRoleLevel(int roleType, int playerId2) {
    NmgWriter writer = newPacket(60300);
    writer.putInt(1, roleType);
    writer.putInt(20000, playerId2);
    return writer;
  }
}
