/*
 * Turns one input stream into a map of hashes keyed by type. digest reads the stream once, feeding
 * a SHA-1 and, only when a class file needs more than CONTENT, a copy of the bytes. That copy is
 * parsed twice by ClassText, once as is and once with package names dropped. ASM drives each
 * ClassText's callbacks inside its constructor, so its texts are complete once it returns, and put
 * keeps just the types the caller asked for.
 */
package com.telralix.insight.scan.hash;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

import javax.inject.Named;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Computes the hashes of a file: CONTENT (the SHA-1 of the bytes) always, and for a class file the
 * other requested types, from a canonical text of the class built with ASM.
 */
@Named
public class Digester {

    public Digester() {
    }

    /**
     * Reads the whole stream. Types that do not apply to the file are absent from the result.
     */
    public Map<HashType, IMatchable> digest(InputStream in, String fileName, Set<HashType> types) throws IOException {
        MessageDigest sha1 = sha1();
        // Buffering needs both a .class name and some non-CONTENT type; with types {CONTENT},
        // Foo.class is only hashed as bytes and never parsed.
        boolean isClass = fileName.endsWith(".class") && types.stream().anyMatch(t -> t != HashType.CONTENT);
        ByteArrayOutputStream classBytes = isClass ? new ByteArrayOutputStream() : null;
        byte[] buffer = new byte[65536];
        // Each chunk of up to 64 KiB goes to SHA-1 and, for a class, to the copy; the loop ends
        // only at end of stream (-1).
        for (int n; (n = in.read(buffer)) != -1; ) {
            sha1.update(buffer, 0, n);
            if (isClass) {
                classBytes.write(buffer, 0, n);
            }
        }

        Map<HashType, IMatchable> result = new EnumMap<>(HashType.class);
        result.put(HashType.CONTENT, new Hash(sha1.digest()));
        if (isClass) {
            byte[] bytes = classBytes.toByteArray();
            // Each ClassText parses the bytes afresh, and both texts are built in full even when
            // only plain or only NOPKG types are wanted.
            ClassText plain = new ClassText(bytes, UnaryOperator.identity());
            // Package names are removed from every type name, e.g. "Lcom/a/B;" becomes "LB;".
            ClassText noPkg = new ClassText(bytes, s -> s == null ? null : s.replaceAll("L[^;<]*/", "L"));
            // Every text is hashed here; put then discards those whose type was not requested.
            put(result, types, HashType.BYTECODE, hash(plain.code));
            put(result, types, HashType.SIGNATURE, hash(plain.api));
            put(result, types, HashType.TYPE, hash(plain.type));
            put(result, types, HashType.FIELD, hashes(plain.fields));
            put(result, types, HashType.METHOD_SIGNATURE, hashes(plain.signatures));
            put(result, types, HashType.METHOD, hashes(plain.methods));
            put(result, types, HashType.NOPKG_BYTECODE, hash(noPkg.code));
            put(result, types, HashType.NOPKG_SIGNATURE, hash(noPkg.api));
            put(result, types, HashType.NOPKG_TYPE, hash(noPkg.type));
            put(result, types, HashType.NOPKG_FIELD, hashes(noPkg.fields));
            put(result, types, HashType.NOPKG_METHOD_SIGNATURE, hashes(noPkg.signatures));
            put(result, types, HashType.NOPKG_METHOD, hashes(noPkg.methods));
        }
        return result;
    }

    private static void put(Map<HashType, IMatchable> result, Set<HashType> types, HashType type, IMatchable hash) {
        if (types.contains(type)) {
            result.put(type, hash);
        }
    }

    /**
     * A new MessageDigest per call keeps texts from sharing digest state; the text is encoded as
     * UTF-8 first.
     */
    private static Hash hash(CharSequence text) {
        return new Hash(sha1().digest(text.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Each text is hashed separately, keeping class-file order and duplicates; the returned lambda
     * serves as the IMatchable and yields this list.
     */
    private static IMatchable hashes(List<String> texts) {
        Collection<Hash> hashes = new ArrayList<>();
        for (String text : texts) {
            hashes.add(hash(text));
        }
        return () -> hashes;
    }

    /**
     * Java platforms are required to provide SHA-1, so the wrapped exception is not expected in
     * practice.
     */
    private static MessageDigest sha1() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The canonical text of a class read without debug information: its type (name, super,
     * interfaces), its API (the type plus member names and descriptors), its code (everything), and
     * one text per field, method signature and method. Every type name passes through map.
     */
    private static final class ClassText extends ClassVisitor {
        private final UnaryOperator<String> map;
        final StringBuilder type = new StringBuilder();
        final StringBuilder api = new StringBuilder();
        final StringBuilder code = new StringBuilder();
        final List<String> fields = new ArrayList<>();
        final List<String> signatures = new ArrayList<>();
        final List<String> methods = new ArrayList<>();

        /**
         * The parse runs here: SKIP_DEBUG drops line numbers and local variable names, so classes
         * differing only in debug info give equal texts, and SKIP_FRAMES drops stack map frames.
         */
        ClassText(byte[] bytes, UnaryOperator<String> map) {
            super(Opcodes.ASM9);
            this.map = map;
            new ClassReader(bytes).accept(this, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        }

        /** An internal name, e.g. "java/lang/String", as a mapped descriptor. */
        private String name(String internalName) {
            // E.g. java/lang/String becomes Ljava/lang/String; and, under the package-stripping
            // map, LString;. A null name, as the superclass of java/lang/Object, stays null and is
            // appended as null.
            return internalName == null ? null : map.apply(Type.getObjectType(internalName).getDescriptor());
        }

        /**
         * Type and Handle constants go through map; any other constant is tagged with its class,
         * so Integer:5 and Long:5 give different text.
         */
        private String constant(Object value) {
            if (value instanceof Type) {
                return map.apply(((Type) value).getDescriptor());
            }
            if (value instanceof Handle) {
                Handle h = (Handle) value;
                return h.getTag() + name(h.getOwner()) + "." + h.getName() + map.apply(h.getDesc());
            }
            return value.getClass().getSimpleName() + ":" + value;
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            type.append(name(name)).append(" extends ").append(name(superName));
            for (String i : interfaces) {
                type.append(" implements ").append(name(i));
            }
            type.append('\n');
            // The API and code texts start with the type line; code prefixes the access flags as a
            // decimal number, e.g. 33 for public plus ACC_SUPER.
            api.append(type);
            code.append(access).append(' ').append(type);
        }

        @Override
        public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
            // E.g. count I; the code line adds access and the constant value, which is null for a
            // field without a constant value.
            String field = name + ' ' + map.apply(descriptor);
            fields.add(field);
            api.append(field).append('\n');
            code.append(access).append(' ').append(field).append(' ').append(value).append('\n');
            // Returning null tells ASM to skip the field's annotations and attributes.
            return null;
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
            String method = name + map.apply(descriptor);
            signatures.add(method);
            api.append(method).append('\n');
            StringBuilder body = new StringBuilder(method).append('\n');
            // Labels get numbers in the order this method first mentions them, so a forward jump
            // numbers its target before the label is visited; numbering restarts at L0 for each
            // method.
            Map<Label, Integer> labels = new HashMap<>();
            // Callbacks not overridden here, such as annotations, fall to the MethodVisitor
            // defaults, which with no delegate record nothing.
            return new MethodVisitor(Opcodes.ASM9) {
                private void add(Object... parts) {
                    for (Object part : parts) {
                        // Every part is followed by a space and each call ends the line, e.g. a
                        // GOTO to the first label gives 167 L0 and a newline.
                        body.append(part instanceof Label ? "L" + labels.computeIfAbsent((Label) part, l -> labels.size()) : part).append(' ');
                    }
                    body.append('\n');
                }

                @Override public void visitInsn(int opcode) { add(opcode); }
                @Override public void visitIntInsn(int opcode, int operand) { add(opcode, operand); }
                @Override public void visitVarInsn(int opcode, int var) { add(opcode, var); }
                @Override public void visitTypeInsn(int opcode, String t) { add(opcode, name(t)); }
                @Override public void visitFieldInsn(int opcode, String owner, String n, String desc) { add(opcode, name(owner), n, map.apply(desc)); }
                @Override public void visitMethodInsn(int opcode, String owner, String n, String desc, boolean itf) { add(opcode, name(owner), n, map.apply(desc)); }
                @Override public void visitJumpInsn(int opcode, Label label) { add(opcode, label); }
                @Override public void visitLabel(Label label) { add(label); }
                @Override public void visitLdcInsn(Object value) { add(Opcodes.LDC, constant(value)); }
                @Override public void visitIincInsn(int var, int increment) { add(Opcodes.IINC, var, increment); }
                // The case labels go on a line of their own after min, max and the default.
                @Override public void visitTableSwitchInsn(int min, int max, Label dflt, Label... l) { add(Opcodes.TABLESWITCH, min, max, dflt); add((Object[]) l); }
                @Override public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] l) { add(Opcodes.LOOKUPSWITCH, dflt, Arrays.toString(keys)); add((Object[]) l); }
                @Override public void visitMultiANewArrayInsn(String desc, int dims) { add(Opcodes.MULTIANEWARRAY, map.apply(desc), dims); }
                @Override public void visitTryCatchBlock(Label start, Label end, Label handler, String t) { add("try", start, end, handler, name(t)); }

                @Override
                public void visitInvokeDynamicInsn(String n, String desc, Handle bsm, Object... args) {
                    add(Opcodes.INVOKEDYNAMIC, n, map.apply(desc), constant(bsm));
                    for (Object arg : args) {
                        add(constant(arg));
                    }
                }

                @Override
                public void visitEnd() {
                    // The body reaches methods and code only here, at the method's end, prefixed
                    // in code by its access flags.
                    methods.add(body.toString());
                    code.append(access).append(' ').append(body);
                }
            };
        }
    }
}
