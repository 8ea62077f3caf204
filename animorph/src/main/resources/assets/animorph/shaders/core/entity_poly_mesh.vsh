#version 430

#moj_import <light.glsl>
#moj_import <fog.glsl>

// Instanced poly mesh: each instance's transform and colour (light already multiplied in) come
// from the storage buffer at binding 0, indexed by the instance.
in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV1;
in ivec2 UV2;
in vec3 Normal;

uniform sampler2D Sampler1;
uniform sampler2D Sampler2;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform int FogShape;
uniform vec3 Light0_Direction;
uniform vec3 Light1_Direction;
uniform float Emissive;
uniform float Shaded;

struct Instance {
    mat4 transform;
    vec4 color;
};

layout(std430, binding = 0) readonly buffer Instances {
    Instance instances[];
};

out float vertexDistance;
out vec4 vertexColor;
out vec4 lightMapColor;
out vec4 overlayColor;
out vec2 texCoord0;

void main() {
    Instance instance = instances[gl_InstanceID];
    vec4 position = instance.transform * vec4(Position, 1.0);
    gl_Position = ProjMat * ModelViewMat * position;

    vec4 color = Color * instance.color;
    vec3 normal = normalize(mat3(instance.transform) * Normal);
    bool shade = Shaded > 0.5 && Emissive < 0.5;
    vertexColor = shade ? minecraft_mix_light(Light0_Direction, Light1_Direction, normal, color) : color;
    vertexDistance = fog_distance(position.xyz, FogShape);
    lightMapColor = texelFetch(Sampler2, UV2 / 16, 0);
    overlayColor = texelFetch(Sampler1, UV1, 0);
    texCoord0 = UV0;
}
